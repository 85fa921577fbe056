/*
 * Shows a three-step countdown before a measurement screen, filling its title, two instruction
 * lines and its image from parallel arrays picked by the "index" extra. When the "TAG" extra is 1,
 * it registers a listener on a MainActivity object and steps through a chain of text commands.
 * mCurrentPattern moves on each time the collected reply contains "4F,4B,0D,0A,", and the last
 * reply sets getAllRespond. A background thread posts the count to the Handler once a second, then
 * posts "开始". The Handler then opens the matching screen from list, or sends "MSEND" and backs out
 * if the replies are not all in.
 */
package com.example.hyl_yihe_simple_version.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hyl_yihe_simple_version.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 测量功能选择
 * 面积测量，长宽测量等等
 */
public class CountdownActivity<T> extends Activity{
	private TextView time_tv,title_tv,introduce_tv,introduce_tv1;
	private ImageView img;
	private Intent intents;
	/**
	 * title, introduce, introduce1 and img_id each hold seven entries in the same order, so index
	 * must be 0 to 6; the -1 default for a missing extra would throw in init.
	 */
	private String[] title = {"普通面积测量功能","长宽面积测量功能","转圈机载面积测量功能","定宽机载面积测量功能",
							"定点测量功能 ","坡地测量功能","山地面积测量功能"};
	
	private String[] introduce = {"手持易力小盒绕地行走一周","分别在被测区域A、B、C三点",
							"在被测区域内，驾驶机动车或","在被测区域内，驾驶农机设备，",
							"沿被测区域，按顺序采集区域","沿被测区域边缘行走一圈","采集被测山山顶信息"};
	
	/**
	 * Second instruction line; entries 0 and 5 are empty, so that TextView shows nothing for those
	 * modes.
	 */
	private String[] introduce1 = {"","按顺序采集三点位置信息","农机设备，绕被测区域行驶一圈","测量来回作业",
							"每个拐点的位置信息","","再沿山脚行走一圈"};
	private int[] img_id = {R.drawable.measure_pm,R.drawable.measure_ck,R.drawable.measure_jzpm,
							R.drawable.measure_jzdk,R.drawable.measure_dd,R.drawable.measure_pd,
							R.drawable.measure_sd};
	/**
	 * Filled by setData in the same order as the arrays, so list.get(index) opens the screen that
	 * matches title[index].
	 */
	private List<Class<T>> list = new ArrayList<Class<T>>();

	/**
	 * angle 0 means flat ground and a value above 0 means a slope; with a negative angle, cases 0
	 * to 3 send no mode command and the state stays MSS_CHOICE. width stays 0 unless a MSS_JIZAI
	 * or MSS_KUANDU step reads the "width" extra, and it is passed to the next screen either way.
	 */
	private int width = 0,angle = -1;//定宽长度
	private int index,TAG;//由上一个Activity传入的被选择号码
	private String command;
	private MainActivity mainActivity;
	private boolean getAllRespond = false;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown);
		intents = getIntent();
		index = intents.getIntExtra("index", -1);
		angle = intents.getIntExtra("angle", -1);//由上一个界面传过来的坡度值
		Log.d("Test~~", "传入的坡度为："+angle);
		// mCurrentPattern is static, so each new countdown resets it here; the first reply awaited
		// is for the mode-selection command sent before this screen opened.
		mCurrentPattern = "MSS_CHOICE";
		TAG = intents.getIntExtra("TAG", 0);
		mainActivity = new MainActivity();

		init();
		// The counter i is shared with onBackPressed, which sets it to -1 to end this loop early.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With i starting at 3, this posts "3", "2" and "1" one second apart, and the loop
				// leaves i at 0.
				while(i>0){
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = i+"";
					handler.sendMessage(message);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i--;
				}
				// i is 0 here only if the loop ran out by itself. onBackPressed sets i to -1, so
				// "开始" is then not posted; if the thread wrote over the -1, the handler still opens
				// no next screen once this one is finishing.
				if(i==0){
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = "开始";
					handler.sendMessage(message);
					i--;
				}
			}
		}).start();

	}

	
	/**
	 * Must run after setContentView so the views exist; setData fills list before the Handler
	 * needs it.
	 */
	private void init(){
		time_tv = (TextView)findViewById(R.id.activity_countdown_start_text);
		time_tv.getPaint().setFakeBoldText(true);//给控件上的文字加粗显示效果
		title_tv = (TextView)findViewById(R.id.activity_countdown_big_text);
		title_tv.getPaint().setFakeBoldText(true);
		introduce_tv = (TextView)findViewById(R.id.activity_countdown_small_text);
		introduce_tv1 = (TextView)findViewById(R.id.activity_countdown_small_text1);
		img = (ImageView)findViewById(R.id.activity_countdown_img);
		setData();
		title_tv.setText(title[index]);
		introduce_tv.setText(introduce[index]);
		introduce_tv1.setText(introduce1[index]);
		img.setImageResource(img_id[index]);
		// Only TAG 1 sets up the command exchange; any other TAG skips it and is ready at once.
		if(TAG==1){
			mainActivity.setMyChangeListener(new MainActivity.DataChangeListener() {
				@Override
				public int connectSucc() {
					return 0;
				}

				@Override
				public void BluetoothDisconnect() {

				}

				@Override
				public void DataHaveChange() {
					// Each call appends the latest MainActivity.firstData to instructions. A step
					// acts only once the buffer holds at least 12 characters including the
					// "4F,4B,0D,0A," reply; it then writes the next command, moves the state and
					// clears the buffer. Example for index 0 with angle 5: MS_MODE32, then
					// MSS_PODU05, then MSSTART, and the final reply sets getAllRespond.
					switch (mCurrentPattern){
						case MSS_CHOICE:
							//由选择界面发送过来的面积模式指令返回成功(操作多一步，必须先获取坡地模式信息再执行下一步)
							instructions.append(MainActivity.firstData);
							Log.e("测试",String.valueOf(instructions));
							if((instructions.length() >= 12) && instructions.toString().contains("4F,4B,0D,0A,")){	//判断是否接收到反馈信息，没有的话先不做判断
								Log.e("CountdownActivity","收到了选择面积模式指令");
								// Cases 2 and 3 go to the width step whatever the slope is; after
								// the width is sent, angle decides whether the slope step follows.
								switch (index){
									//根据选定情况发送对应的面积模式指令
									case 0:
										if(angle==0){
											//手持
											mainActivity.Write("MS_MODE16");
											mCurrentPattern = MS_MODE;
										}else if(angle>0) {
											//手持坡地
											mainActivity.Write("MS_MODE32");
											mCurrentPattern = MSS_PODI;
										}
										break;
									case 1:
										if(angle==0){
											//长宽
											mainActivity.Write("MS_MODE20");
											mCurrentPattern = MS_MODE;
										}else if(angle>0) {
											//长宽坡地
											mainActivity.Write("MS_MODE36");
											mCurrentPattern = MSS_PODI;
										}
										break;
									case 2:
										//机载普面
										if(angle==0){
											//非坡地
											mainActivity.Write("MS_MODE17");
											mCurrentPattern = MSS_JIZAI;
										}else if(angle>0){
											//坡地
											mainActivity.Write("MS_MODE33");
											mCurrentPattern = MSS_JIZAI;
										}
										break;
									case 3:
										//机载定宽
										if(angle==0){
											//非坡地
											mainActivity.Write("MS_MODE21");
											mCurrentPattern = MSS_KUANDU;
										}else if(angle>0) {
											//坡地
											mainActivity.Write("MS_MODE37");
											mCurrentPattern = MSS_KUANDU;
										}
										break;
									case 4:
										//定点
										mainActivity.Write("MS_MODE19");
										mCurrentPattern = MS_MODE;//不用管是否为坡地(木有坡地定点机载模式)
										break;
									case 5:
										//坡地
										mainActivity.Write("MS_MODE00");
										mCurrentPattern = MS_MODE;
										break;
									case 6:
										//山地
										mainActivity.Write("MS_MODE01");
										mCurrentPattern = MS_MODE;
										break;
									default:
										break;
								}
								instructions = new StringBuffer();//清空缓存
							}
							break;
						case MS_MODE:
							instructions.append(MainActivity.firstData);
							Log.e("测试",String.valueOf(instructions));
							if((instructions.length() >= 12) && instructions.toString().contains("4F,4B,0D,0A,")){	//判断是否接收到反馈信息，没有的话先不做判断
								Log.e("CountdownActivity","收测量指令");
								mainActivity.Write("MSSTART");
								mCurrentPattern = MSSTART;
								instructions = new StringBuffer();//清空缓存
							}
							break;
						case MSS_PODI:
							//手持坡地，长宽坡地
							command = "";
							instructions.append(MainActivity.firstData);
							Log.e("测试",String.valueOf(instructions));
							if((instructions.length() >= 12) && instructions.toString().contains("4F,4B,0D,0A,")){	//判断是否接收到反馈信息，没有的话先不做判断
								Log.e("CountdownActivity","收到了坡地测量指令");
								//发送坡度数
								if(angle<10){
									command = "MSS_PODU0"+angle;
								}else if(angle<90){
									command = "MSS_PODU"+angle;
								}
								mainActivity.Write(command);
								mCurrentPattern = MS_MODE;
								instructions = new StringBuffer();//清空缓存
							}
							break;
						case MSSTART:
							instructions.append(MainActivity.firstData);
							Log.e("测试",String.valueOf(instructions));
							if((instructions.length() >= 12) && instructions.toString().contains("4F,4B,0D,0A,")){	//判断是否接收到反馈信息，没有的话先不做判断
								Log.e("CountdownActivity","收到了最终反馈指令，开始测量数据");
								// instructionEnd matches no case, so any later data falls to
								// default and is ignored.
								mCurrentPattern = instructionEnd;//不解析数据
								instructions = new StringBuffer();//清空缓存
								getAllRespond = true;
							}
							break;
						case MSS_JIZAI:
							//机载普面
							//把宽度值提取出来发送给硬件
							command = "";
							// The width is padded to three digits: 5 gives "MSS_JIZAI005", 45
							// gives "MSS_JIZAI045" and 120 gives "MSS_JIZAI120".
							width = intents.getIntExtra("width", 0);
							instructions.append(MainActivity.firstData);
							Log.e("测试",String.valueOf(instructions));
							if((instructions.length() >= 12) && instructions.toString().contains("4F,4B,0D,0A,")){	//判断是否接收到反馈信息，没有的话先不做判断
								Log.e("CountdownActivity","收到了机载普面测量指令");
								if(width<10){
									command = MSS_JIZAI+ "00"+width;
								}else if(width<100){
									command = MSS_JIZAI+ "0"+width;
								}else if(width<1000){
									command = MSS_JIZAI+ width;
								}
								mainActivity.Write(command);
								//如果机载非坡地，就直接发送测量指令
								if(angle==0){
									//非坡地
									mCurrentPattern = MS_MODE;
								}else if(angle>0){
									//坡地
									mCurrentPattern = MSS_PODI;
								}
								instructions = new StringBuffer();//清空缓存
							}
							break;
						case MSS_KUANDU:
							//机载定宽，坡地定宽
							command = "";
							// The width is padded to four digits: 5 gives "MSS_KUANDU0005" and 120
							// gives "MSS_KUANDU0120".
							width = intents.getIntExtra("width", 0);
							instructions.append(MainActivity.firstData);
							Log.e("测试",String.valueOf(instructions));
							if((instructions.length() >= 12) && instructions.toString().contains("4F,4B,0D,0A,")){	//判断是否接收到反馈信息，没有的话先不做判断
								Log.e("CountdownActivity","收到了机载定宽测量指令");
								if(width<10){
									command = MSS_KUANDU + "000"+width;
								}else if(width<100){
									command = MSS_KUANDU + "00"+width;
								}else if(width<1000){
									command = MSS_KUANDU + "0"+width;
								}
								mainActivity.Write(command);//发送机载定宽宽度
								//如果机载非坡地，就直接发送测量指令
								if(angle==0){
									//非坡地
									mCurrentPattern = MS_MODE;
								}else if(angle>0){
									//坡地
									mCurrentPattern = MSS_PODI;
								}
								instructions = new StringBuffer();//清空缓存
							}
							break;
						default:
							break;
					}
				}
			});
		}else{
			getAllRespond = true;//不需要发送相关指令，就可以开始测量了
		}

	}
	
	/**
	 * The order must match the title and img_id arrays; each class is cast unchecked to Class<T>
	 * to fit the list's type.
	 */
	private void setData(){
		//把功能列表都放入
		list.add((Class<T>) PumianActivity.class);
		list.add((Class<T>) ChangKuanActivity.class);
		list.add((Class<T>) JizaiPumianActivity.class);
		list.add((Class<T>) JizaiDingkuanActivity.class);
		list.add((Class<T>) DingDianActivity.class);
		list.add((Class<T>) PoDiActivity.class);
		list.add((Class<T>) ShanDiActivity.class);
		
	}
	/**
	 * Countdown counter written by the worker thread and by onBackPressed; the value -1 stops the
	 * count.
	 */
	private int i=3;
	/**
	 * Runs on the main thread, so the worker thread's counts can update time_tv here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg){
			if(msg.what==0){
				String str = (String)msg.obj;
				time_tv.setText(str);
				//跳转到对应的功能界面
				if(str.equals("开始") && !isFinishing()){
					if(getAllRespond){
						//将接口置空
						mainActivity.setMyChangeListener(null);
						Intent intent=new Intent(CountdownActivity.this,list.get(index));
						intent.putExtra("TAG",intents.getIntExtra("TAG",0));
						intent.putExtra("width",width);
						intent.putExtra("index",index);
						intent.putExtra("angle",angle);
						startActivity(intent);
						overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
						finish();
					}else{
						// Reached when the command chain has not finished by the end of the
						// countdown: "MSEND" abandons the measurement, and onBackPressed closes
						// the screen.
						mainActivity.Write("MSEND");
						Toast.makeText(CountdownActivity.this,"蓝牙连接出现异常，请重试",Toast.LENGTH_LONG).show();
						onBackPressed();
					}
				}
			}
		}
	};
	@Override
	public void onBackPressed() {//重写返回按钮的点击事件，发送放弃测量指令
		// Stops the countdown thread's loop and keeps it from posting "开始".
		i=-1;
		if(TAG==1) {
			mainActivity.setMyChangeListener(null);
			mainActivity.Write("MSEND");
		}
		super.onBackPressed();
	}

	/** 蓝牙相关 */
	private static String mCurrentPattern="";
	private final static String MSS_CHOICE = "MSS_CHOICE";
	private final static String MSS_PODI = "MSS_PODI";
	private final static String MSS_JIZAI = "MSS_JIZAI";
	private final static String MSS_KUANDU = "MSS_KUANDU";
	private final static String MSSTART = "MSSTART";
	private final static String MS_MODE = "MS_MODE";
	private final static String instructionEnd = "instructionEnd";
	/**
	 * Collects reply fragments across DataHaveChange calls until a whole reply has arrived; it is
	 * replaced after each completed step.
	 */
	private StringBuffer instructions = new StringBuffer();
}
