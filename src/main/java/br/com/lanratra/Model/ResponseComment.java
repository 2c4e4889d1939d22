/*
 * Holds comments as a list of PostData, so each comment carries the same fields as a post.
 */
package br.com.lanratra.Model;

import br.com.lanratra.Model.Post.PostData;

import java.util.ArrayList;

public class ResponseComment {
    private ArrayList<PostData> Comment;

    public ArrayList<PostData> getComment() {
        return Comment;
    }

    public void setComment(ArrayList<PostData> comment) {
        Comment = comment;
    }
}
