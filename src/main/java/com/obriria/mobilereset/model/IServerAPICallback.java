package com.obriria.mobilereset.model;

/**
 * Each method receives the response as an XML string together with its request identifier.
 */
public interface IServerAPICallback {
	void doneGetConfiguration(String xml, String requestID);

	void doneRetrieveTargets(String xml, String requestID);

	void doneRetrieveKBAQuestions(String xml, String requestID);

	void doneValidateAnswers(String xml, String requestID);

	void doneValidateRegistration(String xml, String requestID);

	void donePerformAction(String xml, String requestID);
}
