/*
 * Holds one instant-message entry as MessageProcessor queues it: addressing and tag fields, the
 * text, timing, multi-part position, and two enums recording its state. It is Serializable so the
 * processor can write its whole queue to a private file. It is Cloneable so sendMessage can hand
 * out a copy of the first part that carries the full text.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

public class Message implements Serializable, Cloneable {
	int sequenceNumber;	
	MessageStatus msgStatus;
	MessageType msgType;
	
	/**
	 * False means the processor's run loop still has work for this entry; it is set true when a
	 * 100 or ACK arrives, or once an ACK has been sent.
	 */
	boolean isSuccessful;
	
    boolean multiPart;
    /**
     * Written as "k/n" with k counting from 1, e.g. "2/3"; left null for a text sent in one part.
     */
    String multiPartNumber;
	
	String user;
	String fromUser;
	/**
	 * The key MessageProcessor uses to find, replace and match entries in its queue.
	 */
	String callID;
	String fromTag;
	String toTag;
	String branch;
	String msgContent;
	long timeStamp;
	
	public enum MessageStatus {
		IM_RECV,
	 	IM_SEND_TRYING,
	 	IM_SEND_PENDING,
	 	IM_SEND_SUCCESSFUL,
	 	IM_SEND_NOT_FOUND
	}

	public enum MessageType {
		INVALID, 
		IM_SEND,
		IM_RECEIVE,
		IM_100_TRYING,
		IM_200_OK_SEND,
		IM_200_OK_RECV,
		IM_404_NOT_FOUND,
		IM_ACK_SEND,
		IM_ACK_RECV;
	}
	
	/**
	 * Shallow copy: strings and enum values are shared with the original. With Cloneable
	 * implemented, super.clone does not throw here, so the null fallback is not reached.
	 */
	@Override
	public Object clone() {
		Object copy = null;
		try {
			copy = super.clone();
		} catch (Exception e) {
		}
		return copy;
	}

	public String getBranch() {
		return branch;
	}

	public String getCallID() {
		return callID;
	}

	public String getFromTag() {
		return fromTag;
	}

	public String getFromUser() {
		return fromUser;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public MessageStatus getMsgStatus() {
		return msgStatus;
	}

	public MessageType getMsgType() {
		return msgType;
	}

	public String getMultiPartNumber() {
		return multiPartNumber;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getToTag() {
		return toTag;
	}

	public String getUser() {
		return user;
	}

	public boolean isMultiPart() {
		return multiPart;
	}

	public boolean isSuccessful() {
		return isSuccessful;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public void setFromTag(String fromTag) {
		this.fromTag = fromTag;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public void setMsgStatus(MessageStatus msgStatus) {
		this.msgStatus = msgStatus;
	}

	public void setMsgType(MessageType msgType) {
		this.msgType = msgType;
	}

	public void setMultiPart(boolean multiPart) {
		this.multiPart = multiPart;
	}

	public void setMultiPartNumber(String multiPartNumber) {
		this.multiPartNumber = multiPartNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setToTag(String toTag) {
		this.toTag = toTag;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
