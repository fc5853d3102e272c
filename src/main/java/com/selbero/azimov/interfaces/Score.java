package com.selbero.azimov.interfaces;

/**
 * Score and rank of the icebreaker game.
 */
public interface Score {

	public int getRank();

	public int getScore();

	public int getScoreRankFromWeb();

	public void incScore(int val);

	public void setScore(int val);

	public void setRank(int val);

	public int sendScoreRankToWeb();

}
