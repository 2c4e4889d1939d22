/*
 * Shows the detail screen for one publication, passed in the fragment arguments under
 * "PUBLICATIONITEM". When the view is created it draws the image and description from that item
 * right away, then fetches the full post. Only after that fetch succeeds are the author, the
 * favorite state and the comment list filled in, because those steps read postData. The star
 * toggles the favorite through one endpoint and adjusts the shown count locally, the comment icon
 * opens CommentController, and the report icon asks for confirmation before sending a report.
 * Every callback returns early when isAdded is false, before it updates views or shows messages.
 */
package br.com.lanratra.Controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanratra.Adapter.CommentAdapter;
import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.Post.PostData;
import br.com.lanratra.Model.Post.ResponseGetPost;
import br.com.lanratra.Model.PublicationItem;
import br.com.lanratra.Model.ResponseComment;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailPublicationController extends Fragment implements View.OnClickListener {

    private ImageView imgvPublication;
    private ImageView imgvFavorite;
    private ImageView imgvUserPicture;

    /**
     * Item read from the arguments; it supplies the image URL, the description and the id used by
     * getPost, the comment screen and the report request.
     */
    private PublicationItem publicationItem;
    /**
     * Null until getPost succeeds; listenerFavorite guards on it, and getCommentList and
     * configureData read it without checks, so they run only from getPost's success branch.
     */
    private PostData postData;

    private RecyclerView recyclerView;
    private View viewComment;
    private View viewDenouncement;
    private TextView tvUserName;
    private TextView tvDescription;
    private TextView tvNumFavorites;
    /**
     * Shown only when the description is longer than three lines; clicking it expands the text and
     * hides it again.
     */
    private TextView seeMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.detail_publication_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgvPublication = (ImageView) view.findViewById(R.id.imgv_publication);

        imgvFavorite = (ImageView) view.findViewById(R.id.imgv_favorite);
        // The star gets its own listener rather than this, so the switch in onClick only has to
        // handle the comment and report icons.
        imgvFavorite.setOnClickListener(listenerFavorite);

        imgvUserPicture = (ImageView) view.findViewById(R.id.profile_image);

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        viewComment = view.findViewById(R.id.imgv_comment);
        viewComment.setOnClickListener(this);

        viewDenouncement =  view.findViewById(R.id.imgv_denouncement);
        viewDenouncement.setOnClickListener(this);

        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        tvNumFavorites = (TextView) view.findViewById(R.id.tv_favorites);
        tvDescription = (TextView) view.findViewById(R.id.tv_description);
        seeMore = (TextView) view.findViewById(R.id.see_more);


        // Later lines use publicationItem without a null check, so the fragment must be created
        // with arguments holding a PublicationItem under this key.
        if (getArguments() != null) {
            this.publicationItem = (PublicationItem) getArguments().getSerializable("PUBLICATIONITEM");
        }
        Glide.with(getActivity())
                .load(publicationItem.getUrlImage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_clear_white_36dp)
                .placeholder(R.drawable.ic_image_white_36dp)
                .fitCenter()
                .into(imgvPublication);

        tvDescription.setText(publicationItem.getText());

        // Deferred with post because getLineCount returns 0 until the TextView has been laid out;
        // running it inside the posted Runnable sees the real wrapped line count.
        tvDescription.post(new Runnable() {
            @Override
            public void run() {
                int numLines = tvDescription.getLineCount();
                // Example: a description that wraps to 5 lines is cut to 3 and the see-more view
                // appears; one that wraps to 2 lines is left as is with no see-more.
                if (numLines > 3) {
                    tvDescription.setMaxLines(3);
                    seeMore.setVisibility(View.VISIBLE);
                    seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Expanding raises the cap to 50 lines rather than removing it, so a
                            // 5-line text shows in full while anything past 50 lines stays cut.
                            tvDescription.setMaxLines(50);
                            tvDescription.setText(publicationItem.getText());
                            seeMore.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        // Called last so every view field is bound before any callback can write to it.
        getPost();
    }

    /**
     * Checks the session first and the network second, so an expired session shows its dialog even
     * when offline; the progress dialog is shown only when the request is really sent.
     */
    private void getPost() {
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        final String auth = sessionManager.getAuthToken();

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Recuperando dados da publicação.");
                ConnectionService service = Utils.createRetrofitInstance();
                // This request uses the id from the passed-in item. The comments and favorite
                // requests use the id from postData returned here.
                Call<ResponseGetPost> call = service.getPost(auth, publicationItem.getIdPublic());
                call.enqueue(new Callback<ResponseGetPost>() {
                    @Override
                    public void onResponse(Call<ResponseGetPost> call, Response<ResponseGetPost> response) {
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.dismissProgressDialog();
                        if (response.isSuccessful()) {
                            // postData must be assigned before both calls, since each reads it;
                            // the comment request starts before the author and favorite views are
                            // filled.
                            postData = response.body().getPost();
                            getCommentList();
                            configureData();
                        } else {
                            try {
                                // The error body is read as a string for the dialog; an
                                // IOException while reading it is only logged, and no dialog
                                // appears.
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseGetPost> call, Throwable t) {
                        // The progress dialog is dismissed even when the fragment is no longer
                        // added, so it does not stay on screen after a failed request.
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            } else {
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    /**
     * Runs only from getPost's success path, without a progress dialog, and asks for comments with
     * the fixed arguments 1 and 3.
     */
    private void getCommentList() {
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                ConnectionService service = Utils.createRetrofitInstance();
                final Call<ResponseComment> call = service.getCommentList(sessionManager.getAuthToken(), postData.getIdPublic(), 1, 3);
                call.enqueue(new Callback<ResponseComment>() {
                    @Override
                    public void onResponse(Call<ResponseComment> call, Response<ResponseComment> response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            // The adapter and layout manager are attached only on success, so the
                            // list stays empty if this request fails.
                            CommentAdapter adapter = new CommentAdapter(getActivity(), response.body().getComment());
                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);
                        } else {
                            try {
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseComment> call, Throwable t) {
                        t.printStackTrace();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            } else {
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    private void configureData() {
        tvUserName.setText(postData.getUser().getName());
        // The profile picture URL is built from the user's id returned with the post; Glide shows
        // the placeholder while loading and the error drawable if loading fails.
        String urlProfileImage = "http://graph.facebook.com/" + postData.getUser().getIdFacebook() + "/picture?type=small";
        Glide.with(getActivity())
                .load(urlProfileImage)
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .error(R.drawable.ic_account_circle_black_48dp)
                .centerCrop()
                .into(imgvUserPicture);


        // The listener later parses this text with Integer.parseInt, so it must hold a plain
        // integer.
        tvNumFavorites.setText(String.valueOf(postData.getCountFavorites()));
        // The selected state mirrors the server's favorite flag, and listenerFavorite uses it to
        // decide whether a successful call adds or removes one.
        if (postData.isFavorited()) {
            imgvFavorite.setImageResource(R.drawable.ic_star_full);
            imgvFavorite.setSelected(true);
        } else {
            imgvFavorite.setSelected(false);
        }
    }

    /**
     * Uses postData, which is only set after getPost succeeds, so the star does nothing before
     * that. The same endpoint is called whether the post is being favorited or unfavorited.
     */
    private View.OnClickListener listenerFavorite = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (postData == null) {
                return;
            }
            SessionManager sessionManager = SessionManager.getInstance(getActivity());
            if (sessionManager.hasAuth()) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("idPost", postData.getIdPublic());
                ConnectionService service = Utils.createRetrofitInstance();
                Call<ResponseBody> call = service.favoritePublication(sessionManager.getAuthToken(), jsonObject);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            // The direction comes from the view's selected state, not from the
                            // response. Example: an unselected star with count 4 becomes full,
                            // selected and 5 after a successful call; a second successful click
                            // sets it back to the plain star and 4.
                            if (!view.isSelected()) {
                                ((ImageView)view).setImageResource(R.drawable.ic_star_full);
                                view.setSelected(true);
                                int countFavorites = Integer.parseInt(tvNumFavorites.getText().toString());
                                tvNumFavorites.setText(String.valueOf(countFavorites + 1));
                            } else {
                                ((ImageView)view).setImageResource(R.drawable.ic_star);
                                view.setSelected(false);
                                int countFavorites = Integer.parseInt(tvNumFavorites.getText().toString());
                                tvNumFavorites.setText(String.valueOf(countFavorites - 1));
                            }
                        }
                    }

                    // A non-successful response above changes nothing and shows nothing; only a
                    // transport failure reaches this toast.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (!isAdded()) {
                            return;
                        }
                        Toast.makeText(getActivity(), "Ocorreu um erro ao favoritar a publicação", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                DialogUtils.showExpiredSessionDialog(getActivity());
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Only the comment and report icons are registered with this listener, so other ids fall
        // through with no effect.
        switch (view.getId()) {
            case R.id.imgv_comment:
                System.out.println("==> viewComment");
                Bundle bundle = new Bundle();
                // Uses the id from the passed-in item, so the comment screen can open before
                // getPost has finished.
                bundle.putString("IDPOST", publicationItem.getIdPublic());
                CommentController commentController = new CommentController();
                commentController.setArguments(bundle);
                // Replaces the content of R.id.container and adds the transaction to the back
                // stack, so Back returns to this detail screen.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .addToBackStack("").replace(R.id.container, commentController)
                        .commit();
                break;

            case R.id.imgv_denouncement:
                System.out.println("==> viewDennouncement");
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the dialog closes only through its buttons; the negative
                // button has a null listener and just dismisses it.
                alert.setCancelable(false);
                alert.setTitle("Denunciar");
                alert.setMessage("Tem certeza que deseja denunciar essa publicação?");
                alert.setNegativeButton("Cancelar", null);
                alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reportPublication();
                    }
                });
                alert.show();
                break;
        }
    }

    /**
     * Sends a report for the publication passed in, so it does not wait for getPost.
     */
    private void reportPublication() {
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        if (sessionManager.hasAuth()) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("idPost", publicationItem.getIdPublic());
            ConnectionService service = Utils.createRetrofitInstance();
            Call<ResponseBody> call = service.reportPublication(sessionManager.getAuthToken(), jsonObject);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!isAdded()) {
                        return;
                    }
                    // A non-successful response and a transport failure show the same toast; only
                    // success shows the thank-you dialog, with an empty title.
                    if (!response.isSuccessful()) {
                        Toast.makeText(getActivity(), "Ocorreu um erro ao denunciar a publicação", Toast.LENGTH_SHORT).show();
                    } else {
                        DialogUtils.showMessageDialog(getActivity(), "", "Obrigado pela denuncia. Tomaremos as devidas providências.");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), "Ocorreu um erro ao denunciar a publicação", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

}
