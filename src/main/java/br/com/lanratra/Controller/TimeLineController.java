/*
 * Shows the user's timeline in a RecyclerView and starts a new publication from a camera photo.
 * onViewCreated asks for page 1. getTimeLine calls the server with the session token and the
 * user's public id; on page 1 it installs the adapter, the layout manager and an
 * EndlessRecyclerOnScrollListener whose onLoadMore requests the later pages. The publications list
 * is shared with the adapter, so later pages are appended to it in place and then
 * notifyDataSetChanged is called. The camera result comes back through onActivityResult, which
 * forwards the thumbnail to NewPublicationController.
 */
package br.com.lanratra.Controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanratra.Adapter.TimeLineAdapter;
import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Listener.EndlessRecyclerOnScrollListener;
import br.com.lanratra.Model.Post.PostData;
import br.com.lanratra.Model.ResponseTimeLine;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Timeline of publications and promotions, loaded in pages of NEXTITENS. The photo button takes a
 * picture with the camera and opens NewPublicationController with it under "BITMAP".
 */
public class TimeLineController extends Fragment {

    /**
     * Request code matched in onActivityResult to tell the camera's result apart from any other.
     */
    private static final int CAMERA_CODE = 1;

    private RecyclerView recyclerView;
    private TimeLineAdapter adapter;
    /**
     * The same list object the adapter holds; it is replaced only when page 1 loads.
     */
    private ArrayList<PostData> publications;
    /**
     * Page size for every timeline request, the first page and later ones alike.
     */
    private int NEXTITENS = 10;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timeline_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so it
        // can skip measuring itself again when items change.
        recyclerView.setHasFixedSize(true);

        view.findViewById(R.id.btn_new_publication).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult with CAMERA_CODE.
                startActivityForResult(intent, CAMERA_CODE);
            }
        });

        getTimeLine(1, NEXTITENS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera hands back a thumbnail Bitmap in the "data" extra.
        if (requestCode == CAMERA_CODE && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");

            Bundle bundle = new Bundle();
            // A Bitmap is Parcelable, so it can travel in the arguments bundle;
            // NewPublicationController has to read it under the key BITMAP.
            bundle.putParcelable("BITMAP", bitmap);
            NewPublicationController newPublicationController = new NewPublicationController();
            newPublicationController.setArguments(bundle);

            // The replace is put on the back stack, so Back returns to the timeline.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .addToBackStack("NewPublication").replace(R.id.container, newPublicationController)
                    .commit();
        }
    }

    /**
     * Page 1 builds the list and its adapter; later pages, asked for by the scroll listener, are
     * appended to it.
     */
    private void getTimeLine(final int page, int size) {
        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Carregando publicações.");

                ConnectionService service = Utils.createRetrofitInstance();
                // page is 1 for the first load and, after that, whatever number the scroll
                // listener passes; size is always NEXTITENS.
                Call<ResponseTimeLine> call = service.getTimeLine(sessionManager.getAuthToken(), sessionManager.getCurrentUser().getIdPublic(), page, size);
                call.enqueue(new Callback<ResponseTimeLine>() {
                    @Override
                    public void onResponse(Call<ResponseTimeLine> call, Response<ResponseTimeLine> response) {
                        // Dismissed before the isAdded check, so the dialog closes even when the
                        // fragment has already left its activity.
                        DialogUtils.dismissProgressDialog();
                        // The callback can arrive after the user has left this screen; without an
                        // attached fragment there is no activity or view to update.
                        if (!isAdded()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            ArrayList<PostData> newItems = response.body().getPost();

                            // Each time the view is created, page 1 rebuilds the list and the
                            // adapter, and a new scroll listener starts counting from page 1
                            // again.
                            if (page == 1) {
                                publications = newItems;
                                adapter = new TimeLineAdapter(getActivity(), publications);
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(adapter);
                                // setOnScrollListener replaces any earlier listener, so only one
                                // pager is active; its onLoadMore passes 2, 3 and so on into
                                // getTimeLine.
                                recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                    @Override
                                    public void onLoadMore(int current_page) {
                                        getTimeLine(current_page, NEXTITENS);
                                    }
                                });
                            } else if (newItems.size() > 0) {
                                // The adapter holds this same list, so appending is enough for it
                                // to see the new items; notifyDataSetChanged makes it redraw them.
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
                    public void onFailure(Call<ResponseTimeLine> call, Throwable t) {
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        // Shown only while attached, because the dialog needs the activity as its
                        // context.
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
}
