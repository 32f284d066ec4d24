package com.kyleduo.icomet.message;

import java.io.InputStream;

import org.json.JSONObject;

public class MessageInputStream{
	/**
	 * read one message each time
	 */
	private InputStream input;
	private SimpleReader reader;
	public MessageInputStream(InputStream input){
		this.input = input;
		this.reader = new SimpleReader(this.input);
	}
	
	private String read() throws Exception{
        return reader.readLine();
	}
	
	public Message readMessage() throws Exception{
		String jsonData;
		Message msg = null;
		jsonData = read();
		if(!jsonData.equals("")){
			JSONObject json = new JSONObject(jsonData);
			msg = new Message();
			msg.type = json.optString("type");
			msg.cname = json.optString("cname");
			msg.seq = json.optString("seq");
			msg.content = json.optString("content");
		}
		return msg;
	}
}
