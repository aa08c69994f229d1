package com.obriria.mobilereset.model;

/**
 * Each method receives the request's result, or null with the error message when it failed.
 */
public interface IServerAPICallback {
	void doneGetConfiguration(String result, String error);

	void doneRetrieveTargets(String result, String error);

	void doneRetrieveKBAQuestions(String result, String error);

	void doneValidateAnswers(String result, String error);

	void doneValidateRegistration(String result, String error);

	void donePerformAction(String result, String error);
}
