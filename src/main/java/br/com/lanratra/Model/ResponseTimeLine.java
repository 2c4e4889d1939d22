/*
 * Wraps a list of PostData entries under Post; callers receive the stored list itself, null until
 * set.
 */
package br.com.lanratra.Model;

import br.com.lanratra.Model.Post.PostData;

import java.util.ArrayList;

public class ResponseTimeLine {
    private ArrayList<PostData> Post;

    public ArrayList<PostData> getPost() {
        return Post;
    }

    public void setPost(ArrayList<PostData> post) {
        Post = post;
    }
}
