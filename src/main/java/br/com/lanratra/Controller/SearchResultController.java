/*
 * Shows the results for a search request received through its arguments and reruns the search
 * whenever the ordering spinner's selection changes. onViewCreated reads the request and the user
 * location, then sets loadData; the spinner listener sets or clears the coordinates on the same
 * request object and calls recoverEstablishments. That method checks session and network and sends
 * the request with Retrofit's enqueue, filling the list with a new SearchAdapter on success. One
 * progress dialog is shown per request and dismissed on every outcome.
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
import android.widget.AdapterView;
import android.widget.Spinner;

import br.com.lanratra.Adapter.SearchAdapter;
import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.Establishment.ResponseEstablishmentList;
import br.com.lanratra.Model.PostSearchEstablishment;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchResultController extends Fragment
{
    private RecyclerView recyclerView;
    private PostSearchEstablishment postSearchEstablishment;
    private Spinner spinner;
    private LatLng userPosition;
    /**
     * True only when arguments were present, so spinner callbacks never send a request while
     * postSearchEstablishment is unset.
     */
    private boolean loadData = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_result_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        spinner = (Spinner) view.findViewById(R.id.spinner_type_search);

        if (getArguments() != null)
        {
            postSearchEstablishment = (PostSearchEstablishment) getArguments().getSerializable("PSE");

            // A filter-only search carries no name, so it is replaced by an empty string and the
            // request always holds a non-null name.
            if (postSearchEstablishment.getName() == null)
            {
                postSearchEstablishment.setName("");
            }

            userPosition = getArguments().getParcelable("LOCATION");
            loadData = true;
        }
        else
        {
            System.out.println("==> nadas");
            DialogUtils.showMessageDialog(getActivity(),
                    "",
                    "Sua pesquisa não retornou dados.");
        }

        // Android also reports the spinner's initial selection, so the first search starts from
        // this listener without a separate call.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                String item = spinner.getSelectedItem().toString();

                System.out.println("==> item: " + item);

                if (loadData)
                {
                    // Only an item whose text matches "Mais Próximos", ignoring case, sends
                    // coordinates, turned into strings by String.valueOf, so latitude -23.5
                    // becomes "-23.5"; any other item clears both to empty strings.
                    if (item.equalsIgnoreCase("Mais Próximos"))
                    {
                        // Without a location the request keeps whatever coordinates it already
                        // had, because the same object is reused for every selection.
                        if (userPosition != null)
                        {
                            postSearchEstablishment.setLatitude(String.valueOf(userPosition.latitude));
                            postSearchEstablishment.setLongitude(String.valueOf(userPosition.longitude));
                        }
                    }
                    else
                    {
                        postSearchEstablishment.setLatitude("");
                        postSearchEstablishment.setLongitude("");
                    }

                    recoverEstablishments();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                System.out.println("==> onNothingSelected");
            }
        });
    }

    /**
     * Each call builds a fresh adapter, replacing the previous results instead of appending to
     * them.
     */
    private void recoverEstablishments()
    {
        DialogUtils.showProgressDialog(getActivity(),
                "Aguarde",
                "Carregando resultado.");

        final SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth())
        {
            if(Utils.isNetworkAvailable(getActivity()))
            {
                ConnectionService service = Utils.createRetrofitInstance();

                Call<ResponseEstablishmentList> call = service.searchEstablishments(sessionManager.getAuthToken(),
                        postSearchEstablishment);

                // Retrofit delivers these callbacks on the Android main thread, so the views can
                // be updated directly.
                call.enqueue(new Callback<ResponseEstablishmentList>()
                {
                    @Override
                    public void onResponse(Call<ResponseEstablishmentList> call, Response<ResponseEstablishmentList> response)
                    {
                        // Dismissed before the isAdded check, so a fragment left during the
                        // request does not leave the dialog open.
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded())
                        {
                            return;
                        }

                        if (response.isSuccessful())
                        {
                            SearchAdapter searchAdapter = new SearchAdapter(getActivity(), response.body().getEmporiums());

                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(searchAdapter);

                            // An empty result still installs the adapter, clearing earlier
                            // results, before telling the user nothing was found.
                            if (response.body().getEmporiums().size() == 0)
                            {
                                DialogUtils.showMessageDialog(getActivity(),
                                        "",
                                        "Sua pesquisa não retornou dados.");
                            }
                        }
                        else
                        {
                            try
                            {
                                DialogUtils.showErrorDialog(getActivity(),
                                        response.code(),
                                        response.errorBody().string());
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseEstablishmentList> call, Throwable t)
                    {
                        // Reached on network failures or when the response cannot be converted,
                        // not on HTTP error codes, which arrive in onResponse.
                        t.printStackTrace();
                        DialogUtils.dismissProgressDialog();
                        if (!isAdded())
                        {
                            return;
                        }
                        DialogUtils.showErrorActionDialog(getActivity());
                    }
                });
            }
            else
            {
                DialogUtils.dismissProgressDialog();
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        }
        else
        {
            DialogUtils.dismissProgressDialog();
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }
}
