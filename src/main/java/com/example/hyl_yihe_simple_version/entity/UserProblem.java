/*
 * Holds a problem string and its Solve string, both set by the constructor and replaceable through
 * setters, with no checks; null is accepted.
 */
package com.example.hyl_yihe_simple_version.entity;

public class UserProblem {
	private String Problem;
	private String Solve;
	public String getProblem() {
		return Problem;
	}
	public void setProblem(String problem) {
		Problem = problem;
	}
	public String getSolve() {
		return Solve;
	}
	public void setSolve(String solve) {
		Solve = solve;
	}
	public UserProblem(String problem, String solve) {
		super();
		Problem = problem;
		Solve = solve;
	}
}
