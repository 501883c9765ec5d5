/*
 * Serializable holder for a share's title, link, content, image and uid strings; toJson writes the
 * five fields into one JSON object string.
 */
package com.welrarix.push;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ShareBean implements Serializable {
    private String title;
    private String link;
    private String content;
    private String image;
    private String uid;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The keys match the ones WebJsBridge reads when it builds this bean from page JSON. A null
     * field is left out, since JSONObject.put with a null value removes the key.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("link", link);
            json.put("content", content);
            json.put("image", image);
            json.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
