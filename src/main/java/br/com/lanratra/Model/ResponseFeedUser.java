/*
 * Wraps a list of PublicationItem entries; getter and setter share the list reference rather than
 * copying it.
 */
package br.com.lanratra.Model;

import java.util.ArrayList;

public class ResponseFeedUser {

    private ArrayList<PublicationItem> Post;

    public ArrayList<PublicationItem> getPost() {
        return Post;
    }

    public void setPost(ArrayList<PublicationItem> post) {
        Post = post;
    }
}
