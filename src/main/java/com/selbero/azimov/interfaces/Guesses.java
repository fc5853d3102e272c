package com.selbero.azimov.interfaces;

/**
 * Sends guesses of the icebreaker game and counts the wrong ones.
 */
public interface Guesses {

	public void submitGuess(String guess);

	public int getWrongGuesses();

	public void incGuesses();

	public void notifyWebOfAction(String action);

}
