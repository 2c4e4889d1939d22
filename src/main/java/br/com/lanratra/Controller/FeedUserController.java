/*
 * Shows one user's name and picture above a three-column grid of that user's publications, loading
 * more pages from the web service as the grid is scrolled. onViewCreated reads the user's public
 * id from the "IDUSER" argument, sets up the grid and calls recoverUser. On success,
 * configureUserData fills the header and then calls requestPublications() for page 1. That call
 * creates the list and adapter and installs an endless-scroll listener, which fetches later pages
 * through requestPublications(page, size) and appends them to the list.
 */
package br.com.lanratra.Controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanratra.Adapter.DataAdapter;
import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Listener.EndlessRecyclerOnScrollListener;
import br.com.lanratra.Model.PublicationItem;
import br.com.lanratra.Model.ResponseFeedUser;
import br.com.lanratra.Model.User.ResponseGetUser;
import br.com.lanratra.Model.User.User;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.GridSpacingItemDecoration;
import br.com.lanratra.Utils.Utils;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedUserController extends Fragment {

    /**
     * Set only when the user request succeeds. Both publication requests read getIdPublic() from
     * it, so neither may run before recoverUser's success path.
     */
    private User currentUser;
    /**
     * Stays null when the fragment has no arguments, and is then passed to the request as is.
     */
    private String idUser;
    private TextView tvUserName;
    private ImageView imgUserPicture;
    private RecyclerView recyclerView;
    /**
     * Sets the grid's span count and is also passed to the spacing decoration, so the two always
     * agree.
     */
    private int COLUMNCOUNT = 3;
    /**
     * Page size for every feed request, both the first page and each later one.
     */
    private int NEXTITENS = 12;
    private int miniatureWidth;
    private int miniatureHeight;
    /**
     * Created from the first page's response. Later pages are appended to this same list and the
     * adapter is then notified, so it must not be replaced while the listener is active.
     */
    private ArrayList<PublicationItem> publications;
    private DataAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.feed_user_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are optional; without them idUser stays null.
        Bundle args = getArguments();
        if(args != null) {
            idUser = args.getString("IDUSER");
        }

        imgUserPicture = (ImageView) view.findViewById(R.id.imgview_user_picture);
        tvUserName = (TextView) view.findViewById(R.id.tv_user_name);

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Tells the RecyclerView that content changes will not change its own size, so it can skip
        // re-measuring on updates.
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMNCOUNT);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(COLUMNCOUNT, 15, false));

        // Starts the chain user → header → first page of publications.
        recoverUser();
    }

    private void recoverUser() {
        // Checks for a saved session first and then for network access. Each failure shows its own
        // dialog and returns before any request is sent.
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        //Verifica se existe autenticação salva
        if(sessionManager.hasAuth()) {
            if(Utils.isNetworkAvailable(getActivity())) {
                // This dialog is closed in both callbacks below, before the publications request
                // starts.
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Recuperando o feed.");
                String auth = sessionManager.getAuthToken();
                ConnectionService service = Utils.createRetrofitInstance();
                //Chamada ao web service
                Call<ResponseGetUser> call = service.getUserFromIdPublic(auth, idUser);
                call.enqueue(new Callback<ResponseGetUser>() {
                    @Override
                    public void onResponse(Call<ResponseGetUser> call, Response<ResponseGetUser> response) {
                        DialogUtils.dismissProgressDialog();
                        // The response can arrive after the fragment has been detached, when
                        // getActivity() would return null; in that case nothing is touched.
                        if (!isAdded()) {
                            return;
                        }
                        if(response.isSuccessful()){
                            // On a successful response the body is expected to be non-null.
                            currentUser = response.body().getUser();
                            configureUserData();
                        } else {
                            try {
                                // Reading the error body can throw IOException; then the error is
                                // only printed and no dialog is shown.
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseGetUser> call, Throwable t) {
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showMessageDialog(getActivity(), "Erro", "Ocorreu um erro ao recuperar os dados do usuário");
                    }
                });
            } else {
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    private void configureUserData() {
        tvUserName.setText(currentUser.getName());
        // The picture URL is built from the user's getIdFacebook() value with a large picture
        // type.
        String urlProfileImage = "http://graph.facebook.com/" + currentUser.getIdFacebook() + "/picture?type=large";
        // Glide shows the blank-square placeholder while loading and the account icon if the load
        // fails, scaling the image to fit the view.
        Glide.with(getActivity())
                .load(urlProfileImage)
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .error(R.drawable.ic_account_circle_black_48dp)
                .fitCenter()
                .into(imgUserPicture);
        // Runs only here, after currentUser is set, because the feed request needs the user's
        // public id.
        requestPublications();
    }

    /**
     * Loads the first page (page 1, NEXTITENS items). It opens no progress dialog of its own, but
     * calls dismiss on every path so that any dialog still open is closed.
     */
    private void requestPublications() {
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        //Verifica se existe autenticação salva
        if(sessionManager.hasAuth()) {
            if(Utils.isNetworkAvailable(getActivity())) {

                String auth = sessionManager.getAuthToken();
                ConnectionService service = Utils.createRetrofitInstance();
                //Chamada ao web service
                Call<ResponseFeedUser> call = service.getFeedUser(auth, currentUser.getIdPublic(), 1, this.NEXTITENS);
                call.enqueue(new Callback<ResponseFeedUser>() {
                    @Override
                    public void onResponse(Call<ResponseFeedUser> call, Response<ResponseFeedUser> response) {
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if(response.isSuccessful()){
                            // Each successful call replaces both the list and the adapter,
                            // discarding any pages loaded earlier.
                            publications = response.body().getPost();
                            adapter = new DataAdapter(getActivity(), publications);
                            recyclerView.setAdapter(adapter);

                            // The cast works because GridLayoutManager extends
                            // LinearLayoutManager, so the listener reads positions from the grid.
                            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            // setOnScrollListener keeps a single listener, so a new call replaces
                            // the previous one rather than adding another.
                            recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int current_page) {
                                    // Later pages use the page number supplied by the listener and
                                    // the same page size as the first page.
                                    requestPublications(current_page, NEXTITENS);
                                }
                            });
                        } else {
                            try {
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseFeedUser> call, Throwable t) {
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            } else {
                // No request is made here, and the connection dialog is shown after any progress
                // dialog is closed.
                DialogUtils.dismissProgressDialog();
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.dismissProgressDialog();
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    /**
     * Recover more posts. It calls the web service for more
     * retrieves and add to adapter
     */
    private void requestPublications(int page, int size) {
        // Fetches one later page and appends it. It needs publications and adapter, so it is only
        // reachable from the scroll listener installed by the first page's success path.
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        //Verifica se existe autenticação salva
        if(sessionManager.hasAuth()) {
            if(Utils.isNetworkAvailable(getActivity())) {
                // Unlike the first-page request, this one shows its own progress dialog. Both
                // callbacks close it.
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Carregando mais postagens.");
                String auth = sessionManager.getAuthToken();
                ConnectionService service = Utils.createRetrofitInstance();
                //Chamada ao web service
                Call<ResponseFeedUser> call = service.getFeedUser(auth, currentUser.getIdPublic(), page, size);
                call.enqueue(new Callback<ResponseFeedUser>() {
                    @Override
                    public void onResponse(Call<ResponseFeedUser> call, Response<ResponseFeedUser> response) {
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if(response.isSuccessful()){
                            ArrayList<PublicationItem> newItems= response.body().getPost();
                            // An empty page leaves the list untouched and skips the adapter
                            // notification.
                            if(newItems.size() > 0) {
                                // Items are appended in the order received, with no check for
                                // duplicates. For example, a second page of 12 after a first page
                                // of 12 gives 24 items, shown in request order.
                                publications.addAll(newItems);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            try {
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseFeedUser> call, Throwable t) {
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            } else {
                DialogUtils.dismissProgressDialog();
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.dismissProgressDialog();
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

}
