/*
 * Binds timeline posts to RecyclerView rows. Each row shows the post image, its text with a
 * three-line preview and a "see more" expander, a favorite star with its counter, comment and
 * report icons, and the author's name and picture, while promotion posts show the emporium name
 * with those actions hidden. Taps open comment or user feed fragments in R.id.container, toggle a
 * favorite through the API, or confirm and send a report. The shared listeners find their post
 * through view tags set at bind time, and the favorite and report calls first check SessionManager
 * for a valid token.
 */
package br.com.lanratra.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Controller.CommentController;
import br.com.lanratra.Controller.FeedUserController;
import br.com.lanratra.Model.Post.PostData;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineAdapter.ViewHolder> {

    private Context context;
    private ArrayList<PostData> publications;
    /**
     * Width and height in pixels that every post image is resized to. Both are set from the screen
     * width, so the image is square.
     */
    private int miniatureWidth;
    private int miniatureHeight;


    public TimeLineAdapter(Context context, ArrayList<PostData> publications){

        this.publications = publications;
        this.context = context;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.miniatureWidth = displayMetrics.widthPixels;
        this.miniatureHeight = miniatureWidth;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_timeline_view, viewGroup, false);
        return new TimeLineAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {

        final PostData publicationItem = this.publications.get(i);

        // Holders are recycled, so the text is reset to 50 lines and the expander is hidden before
        // this post's text is measured. Otherwise a row that once held a long post would stay
        // clamped.
        viewHolder.tvDescription.setText("");
        viewHolder.tvDescription.setMaxLines(50);
        viewHolder.seeMore.setVisibility(View.GONE);


        // override makes Glide decode the image at the square size computed in the constructor
        // rather than at the view's measured size.
        Glide.with(this.context)
                .load(publicationItem.getUrlImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_clear_white_36dp)
                .placeholder(R.drawable.ic_image_white_36dp)
                .override(this.miniatureWidth, this.miniatureHeight)
                .into(viewHolder.imgvPublication);


        viewHolder.tvDescription.setText(publicationItem.getText());

        // getLineCount is only known after the TextView has been laid out, so the check runs in a
        // Runnable posted to the view. For example, text that wraps to 5 lines is clamped to 3 and
        // gets the "see more" link, while text of 3 lines is left whole.
        viewHolder.tvDescription.post(new Runnable() {
            @Override
            public void run() {

                int numLines = viewHolder.tvDescription.getLineCount();

                if(numLines > 3){
                    viewHolder.tvDescription.setMaxLines(3);
                    viewHolder.seeMore.setVisibility(View.VISIBLE);
                    viewHolder.seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the expander lifts the limit back to 50 lines and hides
                            // itself for this bind.
                            viewHolder.tvDescription.setMaxLines(50);
                            viewHolder.tvDescription.setText(publicationItem.getText());
                            viewHolder.seeMore.setVisibility(View.GONE);
                        }
                    });
                }

            }
        });



        viewHolder.tvFavorite.setText("0");
        // listenerFavorite parses this counter text and adds or subtracts one, so it must hold a
        // plain integer.
        viewHolder.tvFavorite.setText(String.valueOf(publicationItem.getCountFavorites()));
        // The counter's tag holds the post, and the favorite icon's tag holds the counter, so the
        // one shared listener reaches both.
        viewHolder.tvFavorite.setTag(publicationItem);

        // The star's selected state records whether the user has favorited this post.
        // listenerFavorite reads it to decide between adding and removing.
        if(publicationItem.isFavorited()){
            viewHolder.imgvFavorite.setImageResource(R.drawable.ic_star_full);
            viewHolder.imgvFavorite.setSelected(true);
        }else{
            viewHolder.imgvFavorite.setImageResource(R.drawable.ic_star);
            viewHolder.imgvFavorite.setSelected(false);
        }

        viewHolder.imgvFavorite.setTag(viewHolder.tvFavorite);
        viewHolder.imgvFavorite.setOnClickListener(listenerFavorite);

        // The report and comment icons carry the post's public id as their tag.
        viewHolder.imgvDennouncement.setTag(publicationItem.getIdPublic());
        viewHolder.imgvDennouncement.setOnClickListener(listenerDennouncement);

        viewHolder.imgvComment.setTag(publicationItem.getIdPublic());
        // A new listener per bind captures this row's post and opens CommentController with its id
        // under "IDPOST", on the back stack under the name "TimeLine".
        viewHolder.imgvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("IDPOST",publicationItem.getIdPublic());
                CommentController commentController = new CommentController();
                commentController.setArguments(bundle);

                ((AppCompatActivity)TimeLineAdapter.this.context).getSupportFragmentManager().beginTransaction().addToBackStack("TimeLine").replace(R.id.container,commentController).commit();
            }
        });


        // When both the user and the emporium are null, none of the name, picture or icon fields
        // below are touched, so they keep whatever the recycled holder last showed.
        if(publicationItem.getUser() != null || publicationItem.getEmporium() != null){
            if(!publicationItem.isPromotion()){

                // Non-promotion posts read the author from getUser. The name's tag holds the
                // user's public id for userListener.
                viewHolder.tvUserName.setText(publicationItem.getUser().getName());
                viewHolder.tvUserName.setTag(publicationItem.getUser().getIdPublic());
                viewHolder.tvUserName.setOnClickListener(userListener);

                // Recycled holders may come from a promotion item with these hidden
                viewHolder.imgvComment.setVisibility(View.VISIBLE);
                viewHolder.imgvFavorite.setVisibility(View.VISIBLE);
                viewHolder.imgvDennouncement.setVisibility(View.VISIBLE);
                viewHolder.tvFavorite.setVisibility(View.VISIBLE);


                String urlProfileImage = "http://graph.facebook.com/"+ publicationItem.getUser().getIdFacebook() +"/picture?type=small";

                Glide.with(this.context)
                        .load(urlProfileImage)
                        .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                       .error(R.drawable.ic_account_circle_black_48dp)
                        .centerCrop()
                        .into(viewHolder.imgvUserPicture);

            }else{
                // Promotions show the emporium name with no picture and hide the comment,
                // favorite and report icons and the favorite counter.
                viewHolder.tvUserName.setText(publicationItem.getEmporium().getName());
                viewHolder.tvUserName.setTag(publicationItem.getEmporium().getIdPublic());
                viewHolder.tvUserName.setOnClickListener(null);
                // Clearing the Glide request first stops a pending profile load from a previous
                // bind filling this view after it is emptied.
                Glide.clear(viewHolder.imgvUserPicture);
                viewHolder.imgvUserPicture.setImageDrawable(null);
                viewHolder.imgvComment.setVisibility(View.GONE);
                viewHolder.imgvFavorite.setVisibility(View.GONE);
                viewHolder.imgvDennouncement.setVisibility(View.GONE);
                viewHolder.tvFavorite.setVisibility(View.GONE);

            }

        }


    }

    /**
     * Opens FeedUserController for the user whose public id was set as the tapped name's tag. It
     * passes that id under "IDUSER" and adds the transaction to the back stack as "FeedUser".
     */
    private View.OnClickListener userListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Bundle bundle = new Bundle();
            bundle.putString("IDUSER",view.getTag().toString());
            FeedUserController feedUserController = new FeedUserController();
            feedUserController.setArguments(bundle);

            ((AppCompatActivity)TimeLineAdapter.this.context).getSupportFragmentManager().beginTransaction().addToBackStack("FeedUser").replace(R.id.container,feedUserController).commit();
        }
    };

    @Override
    public int getItemCount() {
        return this.publications.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imgvUserPicture;
        private ImageView imgvPublication;
        private ImageView imgvComment;
        private ImageView imgvDennouncement;
        private ImageView imgvFavorite;

        private TextView tvUserName;
        private TextView tvDescription;
        private TextView tvFavorite;
        private TextView seeMore;


        public ViewHolder(View view) {
            super(view);
            this.imgvUserPicture = (ImageView) view.findViewById(R.id.profile_image);
            this.imgvPublication = (ImageView) view.findViewById(R.id.imgv_publication);
            this.imgvComment = (ImageView) view.findViewById(R.id.imgv_comment);
            this.imgvDennouncement = (ImageView) view.findViewById(R.id.imgv_denouncement);
            this.imgvFavorite = (ImageView) view.findViewById(R.id.imgv_favorite);
            this.tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
            this.tvDescription = (TextView) view.findViewById(R.id.tv_description);
            this.tvFavorite = (TextView) view.findViewById(R.id.tv_favorites);
            this.seeMore = (TextView) view.findViewById(R.id.see_more);

        }
    }


    private View.OnClickListener listenerFavorite = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // SessionManager is a single shared instance, and hasAuth needs a stored token whose
            // expiry time has not passed.
            final SessionManager sessionManager = SessionManager.getInstance(context);


            if(sessionManager.hasAuth()) {

                // The favorite icon carries the counter TextView as its tag
                final TextView tvFavorites = (TextView) view.getTag();
                // The post comes from the counter's tag, so it is the same PostData instance held
                // in publications, and the changes below show on a later bind.
                final PostData post = (PostData) tvFavorites.getTag();

                // The request body is a JSON object holding only the post's public id and is sent
                // with the stored auth token. The same call is made for both adding and removing a
                // favorite.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("idPost", post.getIdPublic());
                ConnectionService service = Utils.createRetrofitInstance();
                Call<ResponseBody> call = service.favoritePublication(sessionManager.getAuthToken(), jsonObject);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // Only a successful response changes the icon, the count and the post,
                        // which a later bind reads. An unsuccessful one changes nothing and shows
                        // no message.
                        if (response.isSuccessful()) {
                            // The direction comes from the star's state when the response arrives:
                            // unselected means the favorite was added. With the counter at "4", it
                            // becomes "5" and the post is marked favorited with count 5. A
                            // selected star goes from "4" to "3".
                            if (!view.isSelected()) {

                                ((ImageView) view).setImageResource(R.drawable.ic_star_full);

                                view.setSelected(true);

                                int favoriteCount = Integer.parseInt(tvFavorites.getText().toString());
                                tvFavorites.setText(String.valueOf(favoriteCount + 1));
                                post.setFavorited(true);
                                post.setCountFavorites(favoriteCount + 1);

                            } else {
                                ((ImageView) view).setImageResource(R.drawable.ic_star);

                                view.setSelected(false);

                                int favoriteCount = Integer.parseInt(tvFavorites.getText().toString());
                                tvFavorites.setText(String.valueOf(favoriteCount - 1));
                                post.setFavorited(false);
                                post.setCountFavorites(favoriteCount - 1);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network or conversion failures only show a short error toast, and the
                        // star and counter stay as they were.
                        Toast.makeText(TimeLineAdapter.this.context, "Ocorreu um erro ao favoritar a publicação", Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
                // Without a valid session no request is made, and the expired-session dialog is
                // shown instead.
                DialogUtils.showExpiredSessionDialog(context);
            }
        }
    };

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside it or pressing
     * Back. Cancel just closes it, and Yes passes the tapped icon on to reportPublication.
     */
    private View.OnClickListener listenerDennouncement = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            AlertDialog.Builder  alert = new AlertDialog.Builder(TimeLineAdapter.this.context);
            alert.setCancelable(false);
            alert.setTitle("Denunciar");
            alert.setMessage("Tem certeza que deseja denunciar essa publicação?");
            alert.setNegativeButton("Cancelar",null);
            alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    TimeLineAdapter.this.reportPublication(view);
                    }
            });
            alert.show();

        }
    };


    /**
     * Sends the report for the post id held in the view's tag, using the same session check as
     * favoriting. A successful response opens a thank-you dialog, and an unsuccessful response or
     * a failed call shows the same error toast.
     */
    private void reportPublication(View view){


        final SessionManager sessionManager = SessionManager.getInstance(this.context);
        if(sessionManager.hasAuth()) {

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("idPost", view.getTag().toString());
            ConnectionService service = Utils.createRetrofitInstance();
            Call<ResponseBody> call = service.reportPublication(sessionManager.getAuthToken(), jsonObject);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {

                        DialogUtils.showMessageDialog(context,"","Obrigado pela denuncia. Tomaremos as devidas providências.");


                    } else {
                        Toast.makeText(context, "Ocorreu um erro ao denunciar a publicação", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(context, "Ocorreu um erro ao denunciar a publicação", Toast.LENGTH_SHORT).show();

                }
            });
        }else{
            DialogUtils.showExpiredSessionDialog(context);
        }

    }

}
