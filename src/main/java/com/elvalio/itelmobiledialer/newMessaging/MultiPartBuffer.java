/*
 * Collects the parts of incoming multi-part texts in a KeyedListStore, grouped under the text's
 * timestamp. For each part, MessageProcessor asks for the group's first call ID, adds the part,
 * assembles the text and then drops the group once all its parts are stored.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.KeyedListStore;

import java.util.Collections;
import java.util.List;

public final class MultiPartBuffer {
	
	 private KeyedListStore cache = new KeyedListStore();
	 
	 public final String assembleContent(Long key) {

		 List parts = cache.get(key);
        // Sorts the stored list in place, in the order PartEntry's comparison gives, before
        // joining the contents.
        Collections.sort(parts);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            PartEntry entry = (PartEntry) parts.get(i);
            sb.append(entry.content);
        }
        return sb.toString();
    }
	
	public final String getFirstCallID(String callID , long timestamp) {
		List parts = cache.get(timestamp);
        
		if (parts != null && parts.size() != 0) {
            return ((PartEntry)parts.get(0)).callID;
        } else {
            return callID;
        }
    }
	
	public final void removeIfComplete(Long key , int totalParts) {
		List parts = cache.get(key);
        // Counts stored entries, so a group is dropped only once that count equals the announced
        // total.
        if (parts.size() == totalParts) {
            cache.remove(key);
        }
    }
    
	public final void addPart(Long timeStamp, int partNumbers, String partContents, String oriCallID) {
		PartEntry entryJojo = new PartEntry(this, partNumbers, partContents, oriCallID);
		cache.put(timeStamp, entryJojo);
    }
}
