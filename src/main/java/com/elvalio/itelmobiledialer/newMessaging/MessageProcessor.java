/*
 * Runs a background thread over a file-backed queue of message entries and pushes unfinished ones
 * through the SipProvider. handleIncoming classifies each incoming request or response, finds its
 * entry by call ID or creates one, and updates its type and success flag; sendMessage splits
 * outgoing text into parts. Both go through addToQueue, which replaces any entry with the same
 * call ID, trims succeeded entries when full, rewrites the file and interrupts the thread. run
 * rescans every 160 ms while anything is unfinished, otherwise sleeps until interrupted.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.signalling.SipProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MessageProcessor extends Thread {

	private Context context;
	/**
	 * Shared between callers and the run thread; code that loops over it first copies it into a
	 * snapshot list, so concurrent adds and removals do not break the loop.
	 */
	private List queue;
	/**
	 * Trimming threshold for addToQueue; it is static, so all instances share it, and it moves
	 * with the queue size rather than staying at 100.
	 */
	private static int maxQueueSize = 100;

	private int queueSize;
	private volatile boolean running = false;

	private SipProvider sipSession;
	private int sequenceCounter;

	private MultiPartBuffer partBuffer;
	
	private ByteArray buffer = new ByteArray();

	public MessageProcessor(Context context, SipProvider sip) {
		this.context = context;
		this.partBuffer = new MultiPartBuffer();
		this.sipSession = sip;

		// A missing or unreadable file is only logged; queue then stays null and is replaced by an
		// empty synchronized list below.
		try (ObjectInputStream is = new ObjectInputStream(context.openFileInput("MSG_QUEUE.txt"))) {
			queue = (List) is.readObject();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (queue == null) {
			queue = Collections.synchronizedList(new ArrayList());
		}
		queueSize = queue.size();

		if (queueSize > maxQueueSize) {
			maxQueueSize = queueSize;
		}
	}

	/**
	 * Returns the queued object itself when the call ID matches, so the caller's field changes
	 * alter the queue entry in place; otherwise it builds a new, unqueued entry whose status is
	 * null and isSuccessful false.
	 */
	private Message findOrCreateMessage(String fromUser, String user, String fromTag, String toTag, String branch,
			String callID, String messageContent, long timeStamp, int sequence, MessageType messageType) {
		Message msg;
		ArrayList snapshot = new ArrayList(queue);
		Iterator iterator = snapshot.iterator();
		while (iterator.hasNext()) {
			msg = (Message) iterator.next();
			if (msg.callID.equals(callID)) {
				return msg;
			}
		}

		msg = new Message();
		msg.setCallID(callID);
		msg.setFromUser(fromUser);
		msg.setFromTag(fromTag);
		msg.setMsgContent(messageContent);
		msg.setSequenceNumber(sequence);
		msg.setTimeStamp(timeStamp);
		msg.setToTag(toTag);
		msg.setUser(user);
		msg.setMsgType(messageType);
		msg.setBranch(branch);
		return msg;
	}

	private void addToQueue(Message message) {

		int existingIndex = -1;

		for (int i = 0; i < queue.size(); i++) {
			if (((Message) queue.get(i)).callID.equals(message.callID)) {
				existingIndex = i;
				break;
			}
		}

		if (existingIndex != -1) {
			queue.remove(existingIndex);
			queueSize -= 1;
		}

		// Worked case: threshold 100, count 100; the first succeeded entry found is removed, 99 is
		// below 100 so trimming stops, the threshold becomes 99, then the add below makes the
		// count 100 and the threshold 100 again. With no succeeded entries nothing is removed.
		if (queueSize >= maxQueueSize) {
			for (int i = 0; i < queue.size(); i++) {
				if (((Message) queue.get(i)).isSuccessful) {
					queue.remove(i);
					queueSize -= 1;

					if (queueSize < 100) {
						break;
					}
				}
			}
			maxQueueSize = queueSize;
		}

		queueSize = queueSize + 1;
		queue.add(message);
		if (queueSize > maxQueueSize) {
			maxQueueSize = queueSize;
		}
		// Every add rewrites the whole file, and the interrupt wakes run from its sleep so the new
		// entry is handled at once.
		saveQueue();
		interrupt();
		Log.i("morven", "bal sal queue size " + maxQueueSize + " crnt size " + queueSize + " exists " + existingIndex);
	}

	private List splitIntoParts(String userToSendName,String text){
		Message msginfo;
		int maxLength = 425;
		  // Ceiling division: a 1000-character text gives (1000 + 424) / 425 = 3 parts of 425, 425
		  // and 150 characters; an empty text gives an empty list.
		  int nbrReturnedStrings = (text.length() + maxLength - 1) / maxLength;
		  ArrayList<String> arr = new ArrayList<String>(nbrReturnedStrings);
		  for (int i = 0; i < text.length(); i += maxLength){
		    arr.add(text.substring(i, Math.min(text.length(), i+maxLength)));
		  }
		  List msgFinal = new ArrayList();
		  long sys_time = System.currentTimeMillis();
		  for(int i = 0; i < arr.size(); i++){
			int partNumber = i;
		    msginfo = new Message();
		    
		    String localUser = sipSession.getLocalUser();
		    // Call ID is a millisecond time plus the local user; each part takes the text's time plus
		    // its index, so the parts of one text differ even when built in the same millisecond.
		    msginfo.setCallID((Long.toString(sys_time + i)) + localUser);
		    msginfo.setFromUser(sipSession.getLocalUser());
		    
		    ByteArray hfromTag = new ByteArray();
		    hfromTag.append("111");
		    sipSession.appendRandomBranch(hfromTag);
		    msginfo.setFromTag(hfromTag.toString());
		    
		    msginfo.setMsgContent(arr.get(i));
		    msginfo.setMsgStatus(MessageStatus.IM_SEND_TRYING);
		    msginfo.setMsgType(MessageType.IM_SEND);
		    msginfo.setSequenceNumber(++sequenceCounter);
		    msginfo.setTimeStamp(sys_time);
		    msginfo.setToTag(sipSession.getRemoteTag());
		    msginfo.setUser(userToSendName);
		    
		    ByteArray branch = new ByteArray();
		    branch.append("z9hG4bK21584");
		    sipSession.appendRandomBranch(branch);
		    msginfo.setBranch(branch.toString());

			// Only split texts are marked, e.g. the third of three parts gets "3/3".
			if(arr.size() > 1){
				msginfo.multiPart = true;
				partNumber++;
				msginfo.multiPartNumber = partNumber + "/" + arr.size();
			}

		    msgFinal.add(msginfo);
		  }

		return msgFinal;

	}

	private void saveQueue() {
		try (ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE))) {

			os.writeObject(queue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A Thread starts at most once, so after stopProcessor ends it this instance is never started
	 * again.
	 */
	private synchronized void startProcessor() {
		// Starts the thread only if nothing has started it yet.
		if (!running && this.getState() == State.NEW) {

			running = true;
			this.start();
			Log.i("morven", "morven here startMessageProcessor");
		}
	}
	
	public final Message handleIncoming(String firstHeaderLine, String statusLine, int statusCode, String fromUser,
			String toUser, String fromTag, String toTag, String branch, String callID, String messageContent,
			long timeStamp, int sequence) {
		final MessageType messageType;
		
		// Request lines are checked first; responses count only when their status line contains
		// MESSAGE, e.g. code 200 with such a line gives IM_200_OK_RECV, and any other code gives
		// INVALID.
		if (firstHeaderLine.startsWith("MESSAGE")) {
			messageType = MessageType.IM_RECEIVE;
		} else if (firstHeaderLine.startsWith("ACK")) {
			messageType = MessageType.IM_ACK_RECV;
		} else if (statusCode == 100 && statusLine.contains("MESSAGE")) {
			messageType = MessageType.IM_100_TRYING;
		} else if (statusCode == 200 && statusLine.contains("MESSAGE")) {
			messageType = MessageType.IM_200_OK_RECV;
		} else if (statusCode == 404 && statusLine.contains("MESSAGE")) {
			messageType = MessageType.IM_404_NOT_FOUND;
		} else {
			messageType = MessageType.INVALID;
		}

		boolean exists = false;
		{
			ArrayList snapshot = new ArrayList(queue);
			for (Iterator it = snapshot.iterator(); it.hasNext();) {
				Message msg = (Message) it.next();
				if (msg.callID.equals(callID)) {
					exists = true;
				}
			}
		}

		Message message = findOrCreateMessage(fromUser, toUser, fromTag, toTag, branch, callID, messageContent,
				timeStamp, sequence, messageType);
		switch (messageType) {
		case IM_200_OK_RECV:
		case IM_404_NOT_FOUND:
			
			// The status is reported only while the entry has not yet become an ACK, so a repeated
			// response is not reported twice; the entry is then queued for the run loop to send
			// one ACK.
			if (message.msgType != MessageType.IM_ACK_SEND) {
				sipSession.onStatusChanged(message.callID,
						(messageType == MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404));
			}
			
			message.msgType = MessageType.IM_ACK_SEND;
			message.isSuccessful = false;
			addToQueue(message);
			Log.i("morven", "morven noob got " + messageType + " for " + message.msgContent + " caller id "
					+ message.callID);
			break;
		case IM_100_TRYING: {
			// A 100 only counts for an entry still waiting to be sent; marking it successful stops
			// the run loop resending it. The change is made in place and not saved to the file
			// here.
			if (!exists)
				return null;
			else if (exists && message.msgType != MessageType.IM_SEND)
				return null;

			if (message.msgType != MessageType.IM_100_TRYING) {
				sipSession.onStatusChanged(message.callID, (short) 100);
			}
			message.msgType = MessageType.IM_100_TRYING;
			message.isSuccessful = true;
			Log.i("morven", "morven noob got " + messageType + " for " + message.msgContent + " caller id "
					+ message.callID);
			break;
		}
		case IM_ACK_RECV:
			// Set before the check: for an unknown call ID the flag lands on a new, unqueued
			// object that the null return discards.
			message.isSuccessful = true;
			if (!exists)
				return null;
			Log.i("morven", "morven noob got ack for " + message.msgContent + " caller id " + message.callID);
			break;
		case IM_RECEIVE: {
			String currentCallID = callID;
			
			// Only the first arrival of a call ID is forwarded; a repeat with the same call ID is
			// only re-queued.
			if(!exists){
				String partNumberStr = null;
				int currentPart = 0;
				int totalParts = 0;
				if(firstHeaderLine.contains("X-iTelMultiPartIM: ")){
					buffer.reset();
					new ByteArray(firstHeaderLine)
					.getStrValueUptoSlashR("X-iTelMultiPartIM: ", buffer, 1000);
					partNumberStr = buffer.toString();
					String[] parts = partNumberStr.split("/");
					if(parts.length == 2){
						try {
							currentPart = Integer.parseInt(parts[0].trim());
							totalParts = Integer.parseInt(parts[1].trim());
						} catch (NumberFormatException e) {
							currentPart = 0;
							totalParts = 0;
						}
					}
					
					// Parts are grouped by timeStamp, and each is forwarded under the call ID of
					// the group's first stored part, carrying the text assembled so far. E.g. for
					// "1/2" then "2/2" with one timestamp, the second arrival takes the first
					// part's call ID, its text holds both parts, and the group is removed because
					// 2 parts are stored.
					currentCallID = partBuffer.getFirstCallID(currentCallID,timeStamp);
					
					partBuffer.addPart(timeStamp, currentPart, messageContent, currentCallID);
					String fullMessage = partBuffer.assembleContent(timeStamp);
					message.msgContent = fullMessage;
					
					partBuffer.removeIfComplete(timeStamp, totalParts);
				}
				Log.i("moven", "from dalen vai " + timeStamp + " " + currentCallID);
				sipSession.forwardMessage(currentCallID, message);
			}
			
			message.isSuccessful = false;
			addToQueue(message);
			Log.i("morven", "morven noob got message" + message.msgContent + " caller id " + message.callID);
			break;
		}
		default:
			break;
		}
		startProcessor();
		return message;
	}

	
	/**
	 * Clears the flag, interrupts the sleep, waits for run to finish its pass, then saves changes
	 * made in place, such as entries marked successful. Once stopped, a second call does nothing.
	 */
	public final synchronized void stopProcessor() {
		if (running) {
			running = false;
			this.interrupt();
			try {
				this.join();
			} catch (InterruptedException e) {
				/*Interrupted*/
			}
			saveQueue();
			Log.i("morven", "morven here stopMessageProcessor");
		}
	}

	public final void sendMessage(String user,String msgContent){
		List msgList = splitIntoParts(new String(user),new String(msgContent));
		// An empty text gives no parts, and so nothing to send.
		if (msgList.isEmpty()) return;
		Message message;
		String fullMessage = "";
		for(int i = 0; i < msgList.size(); i++){
			message = (Message)msgList.get(i);
			fullMessage += message.msgContent;
		}
		startProcessor();
		// A shallow copy of the first part, carrying the joined text, goes to the provider as one
		// message under the first part's call ID; the queued parts keep their own text.
		message = (Message)((Message) msgList.get(0)).clone();
		message.msgContent = fullMessage;
		sipSession.onMessageReceived(message);
		// Queued (and so sent) only after the local copy is stored, so a fast answer finds its row.
		for(int i = 0; i < msgList.size(); i++){
			addToQueue((Message)msgList.get(i));
		}
	}

	@Override
	public final void run() {

		running = true;
		while (running) {
			Message message;
			ArrayList snapshot = new ArrayList(queue);
			Log.i("morven", "morven pro p");
			boolean unprocessedExists = false;
			for (int ix = snapshot.size() - 1; ix >= 0; ix--) {
				message = (Message) snapshot.get(ix);
				if (!message.isSuccessful) {
					unprocessedExists = true;
					Log.i("morven",
							"morven pro processesing " + message.msgType + " for " + message.msgContent + " caller id "
									+ message.callID);
					switch (message.msgType) {
					case IM_SEND: {
						sipSession.sendMessage(message);
						unprocessedExists = true;
						Log.i("morven",
								"morven noob sending " + message.getMsgContent() + " caller id " + message.callID);
						break;
					}
					case IM_ACK_SEND: {
						sipSession.sendMessage(message);
						message.isSuccessful = true;
						Log.i("morven",
								"morven noob sending ack for " + message.msgContent + " caller id " + message.callID);
						break;
					}
					case IM_RECEIVE: {
						sipSession.sendMessage(message);
						sipSession.sendMessage(message);
						unprocessedExists = true;
						Log.i("morven",
								"morven noob sending ok for " + message.msgContent + " caller id " + message.callID);
						break;
					}
					default:
						break;

					}
				}
			}
			// Any unfinished entry, whatever its type, keeps the 160 ms cycle; either sleep ends
			// early on an interrupt from addToQueue or stopProcessor, after which the loop
			// re-checks running.
			try {
				// nothing left to process: wait until interrupted by new work
				if(!unprocessedExists)
					Thread.sleep(Integer.MAX_VALUE);
				else
					Thread.sleep(160);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
