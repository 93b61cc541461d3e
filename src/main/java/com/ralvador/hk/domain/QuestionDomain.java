package com.ralvador.hk.domain;

import org.json.JSONArray;

/** A health question of /Get/InitData; the answers are JSON objects {id, value}. */
public class QuestionDomain {

	private String id;
	private String question;
	private JSONArray answerList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	/**
	 * Each entry is a JSON object with id and value keys. Read them with getJSONObject(i).
	 */
	public JSONArray getAnswerList() {
		return answerList;
	}

	public void setAnswerList(JSONArray answerList) {
		this.answerList = answerList;
	}
}
