/*
 * Shows a list of comments in a RecyclerView, one row per PostData item, with the author's name,
 * the comment text and a small profile picture loaded by Glide. RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its views in ViewHolder, then onBindViewHolder to
 * fill that row for a position, and getItemCount bounds the positions.
 */
package br.com.lanratra.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanratra.Model.Post.PostData;
import br.com.lanratra.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list is stored as is, not copied, so its size at each getItemCount call decides
     * how many rows exist.
     */
    private ArrayList<PostData> comments;


    public CommentAdapter(Context context, ArrayList<PostData> comments){

        this.comments = comments;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comment_view, viewGroup, false);
        return new CommentAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {


        PostData commentItem = this.comments.get(i);

        viewHolder.tvUserName.setText(commentItem.getUser().getName());
        viewHolder.tvUserComment.setText(commentItem.getText());

        // The picture URL is built from the author's Facebook id. While it loads, the
        // blank-profile drawable shows, and if the load fails the account-circle icon replaces it.
        String urlProfileImage = "http://graph.facebook.com/"+ commentItem.getUser().getIdFacebook() +"/picture?type=small";

        Glide.with(this.context)
                .load(urlProfileImage)
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .error(R.drawable.ic_account_circle_black_48dp)
                .centerCrop()
                .into(viewHolder.imgvUserPicture);
    }

    @Override
    public int getItemCount() {
        return this.comments.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgvUserPicture;
        private TextView tvUserName;
        private TextView tvUserComment;


        public ViewHolder(View view) {
            super(view);
            this.imgvUserPicture = (ImageView) view.findViewById(R.id.imgview_user_picture);
            this.tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
            this.tvUserComment = (TextView) view.findViewById(R.id.tv_comment);
        }
    }
}
