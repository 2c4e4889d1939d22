/*
 * Shows a user's favorite publications in a three-column grid and loads more pages as the list
 * scrolls. onViewCreated reads the user id from the arguments and, if it is present, requests the
 * first page; the success callback creates the adapter over the returned list and installs an
 * endless scroll listener. That listener calls the paged overload, which appends each further page
 * to the same list and notifies the adapter, so the overload relies on the list and adapter set by
 * the first request. Both requests go out only with a stored session and an available network.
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

import br.com.lanratra.Adapter.DataAdapter;
import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Listener.EndlessRecyclerOnScrollListener;
import br.com.lanratra.Model.PublicationItem;
import br.com.lanratra.Model.ResponseFeedUser;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.GridSpacingItemDecoration;
import br.com.lanratra.Utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoriteController extends Fragment {

    /**
     * Column count shared by the grid layout manager and the spacing decoration.
     */
    private int COLUMNCOUNT = 3;
    /**
     * Page size used for the first request and for every later page.
     */
    private int NEXTITENS = 12;

    private RecyclerView recyclerView;
    private DataAdapter adapter;
    private String idUser;
    /**
     * Handed to the adapter after the first response; later pages are appended to this same
     * instance so the adapter sees them.
     */
    private ArrayList<PublicationItem> publications;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // Without arguments idUser stays null and only an error dialog is shown.
        if (args != null) {
            this.idUser = args.getString("IDUSER");
        }

        this.recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        this.recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMNCOUNT);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(COLUMNCOUNT, 15, false));

        // Efetua a chamada
        if (this.idUser != null) {
            this.requestFavorites();
        } else {
            // Exibe uma mensagem de erro
            DialogUtils.showMessageDialog(getActivity(), "Erro", "Ocorreu um erro ao recuperar os dados.");
        }
    }

    private void requestFavorites() {
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        if (sessionManager.hasAuth()) {

            if (Utils.isNetworkAvailable(getActivity())) {

                // Recupera o token de autenticacao
                String auth = sessionManager.getAuthToken();

                // Recupere os favoritos
                ConnectionService service = Utils.createRetrofitInstance();
                // The first page is requested as page 1 with NEXTITENS items, without showing a
                // progress dialog.
                Call<ResponseFeedUser> call = service.getFavorites(auth, this.idUser, 1, NEXTITENS);
                call.enqueue(new Callback<ResponseFeedUser>() {
                    @Override
                    public void onResponse(Call<ResponseFeedUser> call, Response<ResponseFeedUser> response) {
                        // Remove dialog
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {  // Requisicao com sucesso
                            publications = response.body().getPost();

                            // Inicia o adaptador da view com os resultados recuperados do servidor
                            adapter = new DataAdapter(getActivity(), publications);
                            recyclerView.setAdapter(adapter);

                            // The cast holds because GridLayoutManager extends
                            // LinearLayoutManager. The listener is installed only after the first
                            // page arrives, so scrolling cannot request more before the list and
                            // adapter exist.
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int current_page) {
                                    // The page number comes from the scroll listener, and each
                                    // call fetches NEXTITENS more items.
                                    requestFavorites(current_page, NEXTITENS);
                                }
                            });
                        } else { // Erro na requisicao
                            // Reading the error body may throw IOException, which is only logged.
                            try {
                                // Exibe o erro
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
                // Sem conexao
                DialogUtils.dismissProgressDialog();
                DialogUtils.showConnectionErrorDialog(getActivity());
            }

        } else {
            // Sessao expirada
            DialogUtils.dismissProgressDialog();
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    /**
     * Loads one further page into the existing list and shows a progress dialog while the request
     * runs.
     */
    private void requestFavorites(int page, int size) {
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        if (sessionManager.hasAuth()) {

            if (Utils.isNetworkAvailable(getActivity())) {

                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Carregando mais postagens.");

                // Recupera o token de autenticacao
                String auth = sessionManager.getAuthToken();

                // Recupere os favoritos
                ConnectionService service = Utils.createRetrofitInstance();
                Call<ResponseFeedUser> call = service.getFavorites(auth, this.idUser, page, size);
                call.enqueue(new Callback<ResponseFeedUser>() {
                    @Override
                    public void onResponse(Call<ResponseFeedUser> call, Response<ResponseFeedUser> response) {
                        // Remove dialog
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {  // Requisicao com sucesso
                            ArrayList<PublicationItem> newItems = response.body().getPost();
                            // An empty page leaves the list and adapter untouched; a non-empty one
                            // is appended after the items already shown, and the adapter redraws
                            // the whole set.
                            if (newItems.size() > 0) {
                                publications.addAll(newItems);
                                adapter.notifyDataSetChanged();
                            }
                        } else { // Erro na requisicao
                            try {
                                // Exibe o erro
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseFeedUser> call, Throwable t) {
                        t.printStackTrace();
                        // The dialog is dismissed before the isAdded check so it closes even after
                        // the fragment has been detached.
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            } else {
                // Sem conexao
                DialogUtils.dismissProgressDialog();
                DialogUtils.showConnectionErrorDialog(getActivity());
            }

        } else {
            // Sessao expirada
            DialogUtils.dismissProgressDialog();
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }
}
