/*
 * Maps tag names to tags parsed from a JSON "tags" array, with an optional update time that
 * defaults to 0.
 */
package com.elderix.sdk.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagSet {
    private long updatedTime;
    
    private Map<String, Tag> tagsByName = null;

    public static TagSet fromJson(JSONObject json) {
        TagSet tagSet = null;
        
        try {
            tagSet = new TagSet();
            tagSet.updatedTime = json.optLong("updated_time");
            
            JSONArray array = json.optJSONArray("tags");
            if (array == null) {
                // Without a tags array the result is null rather than an empty set.
                return null;
            }

            int size = array.length();
            Tag tag = null;
            
            for (int i = 0; i < size; i++) {
                tag = Tag.fromJson(array.getJSONObject(i));
                // Tag.fromJson returns null for a rejected entry, and putTag then throws on
                // tag.getName(), so one bad tag makes the whole set null. A repeated name replaces
                // the earlier tag.
                tagSet.putTag(tag);
            }
        } catch (Exception exception) {
            tagSet = null;
        }
        
        return tagSet;
    }
    
    public TagSet() {
        this.tagsByName = new HashMap<String, Tag>();
    }
    
    public long getUpdatedTime() {
        return this.updatedTime;
    }

    public Tag getTag(String name) {
        return this.tagsByName.get(name);
    }

    private void putTag(Tag tag) {
        this.tagsByName.put(tag.getName(), tag);
    }
}
