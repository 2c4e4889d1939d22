/*
 * Shows the comments of one post and lets the user add one. onViewCreated reads the post id from
 * the IDPOST argument and fetches the first page. Only when that succeeds are the comment list,
 * the adapter and an endless-scroll listener set up, and that listener drives the paged overload,
 * which appends to the same list. Sending posts the typed text and, on success, pops the fragment
 * off the back stack. Every request first checks the session, then the network, and shows a
 * progress dialog. After the reply it dismisses the dialog before returning early if the fragment
 * is no longer added.
 */
package br.com.lanratra.Controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.lanratra.Adapter.CommentAdapter;
import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Listener.EndlessRecyclerOnScrollListener;
import br.com.lanratra.Model.Post.PostData;
import br.com.lanratra.Model.ResponseComment;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentController extends Fragment {
    private View viewSend;
    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    private EditText editComment;
    /**
     * Filled by the first page and extended in place by later pages. It is the list handed to
     * CommentAdapter, so appending here and then calling notifyDataSetChanged is how new rows
     * appear.
     */
    private ArrayList<PostData> comments;
    /**
     * Post id from the IDPOST argument. It is used both as the id query for comment pages and as
     * idPost when sending.
     */
    private String idPublication;
    /**
     * Page size for every comment request, the first load and each load-more alike.
     */
    private int NEXTITENS = 15;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editComment = (EditText) view.findViewById(R.id.edit_comment);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Declares that the RecyclerView's own size does not depend on its content, so data
        // changes need not trigger a relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        viewSend = view.findViewById(R.id.imgv_send);
        viewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // Without arguments there is no post id, so nothing is loaded and only an error dialog is
        // shown.
        if (getArguments() != null) {
            idPublication = getArguments().getString("IDPOST");
            getCommentList();
        } else {
            DialogUtils.showMessageDialog(getActivity(), "Erro", "Ocorreu um erro.");
        }
    }

    /**
     * First-page load. It requests page 1 and rebuilds comments, adapter, layout manager and
     * scroll listener, so calling it again would drop rows already appended by load-more.
     */
    private void getCommentList(){
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Recuperando lista de comentários");

                ConnectionService connectionService = Utils.createRetrofitInstance();
                Call<ResponseComment> call = connectionService.getCommentList(sessionManager.getAuthToken(), idPublication, 1, NEXTITENS);
                call.enqueue(new Callback<ResponseComment>() {
                    @Override
                    public void onResponse(Call<ResponseComment> call, Response<ResponseComment> response) {
                        // Dismissed before the isAdded check so the dialog closes even when the
                        // fragment was detached during the call. After detaching, nothing else
                        // runs, because the activity may be gone.
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            comments = response.body().getComment();
                            adapter = new CommentAdapter(getActivity(), comments);
                            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);
                            // The listener is attached only after a successful first page, so
                            // load-more cannot run before comments and adapter exist.
                            recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int current_page) {
                                    // The page number comes from EndlessRecyclerOnScrollListener,
                                    // while the size stays NEXTITENS.
                                    getCommentList(current_page, NEXTITENS);
                                }
                            });
                        }else{
                            try {
                                // A non-success reply shows the HTTP code and the raw error body.
                                // Reading that body can throw IOException, which is only printed.
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseComment> call, Throwable t) {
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
     * Load-more overload. It uses the same checks and callbacks as the first load, but appends to
     * comments instead of rebuilding the list and adapter.
     */
    private void getCommentList(int page, int max){
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Carregando mais comentários");

                ConnectionService connectionService = Utils.createRetrofitInstance();
                Call<ResponseComment> call = connectionService.getCommentList(sessionManager.getAuthToken(), idPublication, page, max);
                call.enqueue(new Callback<ResponseComment>() {
                    @Override
                    public void onResponse(Call<ResponseComment> call, Response<ResponseComment> response) {
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            ArrayList<PostData> newItems = response.body().getComment();

                            // An empty page, such as one past the last comment, leaves the list
                            // untouched and triggers no redraw.
                            if (newItems.size() > 0) {
                                comments.addAll(newItems);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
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
     * Posts the current text of the edit field together with the post id as a JSON body.
     */
    private void sendComment(){
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Enviando comentário.");

                ConnectionService connectionService = Utils.createRetrofitInstance();

                JsonObject json = new JsonObject();
                json.addProperty("idPost", idPublication);
                json.addProperty("Text", editComment.getText().toString());

                Call<ResponseBody> call = connectionService.commentPublication(sessionManager.getAuthToken(), json);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            System.out.println("==> comentario enviado com sucesso");

                            DialogUtils.showMessageDialog(getActivity(), "", "Comentário enviado com sucesso");
                            // On success the fragment leaves the back stack, so the new comment is
                            // never inserted into this list. The message dialog is shown on the
                            // activity just before the pop.
                            getActivity().getSupportFragmentManager().popBackStack();
                        }else{
                            try {
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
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
            // The session is checked before the network, so an expired session shows its own
            // dialog and no request is made.
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }
}
