/*
 * Wraps a single PostData under the field Post, null until set.
 */
package br.com.lanratra.Model.Post;

public class ResponseGetPost {
    private PostData Post;

    public PostData getPost() {
        return Post;
    }

    public void setPost(PostData post) {
        Post = post;
    }
}
