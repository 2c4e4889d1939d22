/*
 * Builds a search screen that loads three groups of checkbox filters in a fixed chain and, on a
 * button tap, hands a search request to a results fragment. After the view is created, a worker
 * thread fetches services; each successful fetch posts its checkboxes onto the UI thread through
 * the root view, which then starts a new worker thread for the next group (services, then types,
 * then products). One progress dialog spans the whole chain and is dismissed on an error, on a
 * detached fragment, or once products are laid out. Each checkbox carries its record's id as the
 * tag, which the filter search reads back as Long. Both searches build a PostSearchEstablishment
 * and replace the container with SearchResultController, passing on the location found in this
 * fragment's own arguments.
 */
package br.com.lanratra.Controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.PostSearchEstablishment;
import br.com.lanratra.Model.Products.Product;
import br.com.lanratra.Model.Products.ResponseProducts;
import br.com.lanratra.Model.Services.ResponseService;
import br.com.lanratra.Model.Services.Service;
import br.com.lanratra.Model.Types.ResponseTypes;
import br.com.lanratra.Model.Types.Type;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

import retrofit2.Call;
import retrofit2.Response;

public class SearchController extends Fragment implements View.OnClickListener
{
    private EditText keyWord;
    private View btnSearchByFilter, btnSearchByKeyWord;
    private FlowLayout flowTypes, flowServices, flowProducts;
    /**
     * Hold the same checkbox instances that are added to the flow layouts, so configureFilters
     * reads checked state from these lists instead of walking the views; they are only filled
     * inside runnables posted to the UI thread.
     */
    private ArrayList<AppCompatCheckBox> checkListTypes, checkListServices, checkListProducts;
    private SessionManager sessionManager;
    /**
     * One Retrofit service, reused for all three blocking requests of the chain.
     */
    private ConnectionService service;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        flowTypes = (FlowLayout) view.findViewById(R.id.flow_types);
        flowServices = (FlowLayout) view.findViewById(R.id.flow_services);
        flowProducts = (FlowLayout) view.findViewById(R.id.flow_products);
        keyWord = (EditText) view.findViewById(R.id.edit_key_word);
        btnSearchByFilter = view.findViewById(R.id.search_filter);
        btnSearchByFilter.setOnClickListener(this);
        btnSearchByKeyWord = view.findViewById(R.id.search_key_word);
        btnSearchByKeyWord.setOnClickListener(this);

        sessionManager = SessionManager.getInstance(getActivity());
        service = Utils.createRetrofitInstance();

        // Recreated each time the view is created, so they match the freshly inflated flow layouts
        // rather than holding checkboxes from an earlier view.
        checkListTypes = new ArrayList<>();
        checkListServices = new ArrayList<>();
        checkListProducts = new ArrayList<>();

        // This dialog stays up across all three requests, so every exit from the chain has to
        // dismiss it.
        DialogUtils.showProgressDialog(getActivity());

        // Retrofit's execute() blocks until the response arrives, so the first request must run
        // off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    getServices();
                }
                catch (Exception ex)
                {
                    // Any exception, such as an IOException from execute(), ends the chain here;
                    // closing the dialog keeps the screen from staying blocked.
                    DialogUtils.dismissProgressDialog();

                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only this first step checks hasAuth; getTypes and getProducts reuse the token without
     * checking again. It runs on a worker thread and, on success, hands the list to
     * configureServices, which continues the chain.
     */
    private void getServices() throws IOException
    {
        if (sessionManager.hasAuth())
        {
            if(Utils.isNetworkAvailable(getActivity()))
            {
                Call<ResponseService> call = service.getServices(sessionManager.getAuthToken());
                Response<ResponseService> response = call.execute();

                if(response.isSuccessful())
                {
                    configureServices(response.body().getServices());
                }
                else
                {
                    DialogUtils.dismissProgressDialog();
                    // Reading errorBody().string() can itself throw IOException, which propagates
                    // to the catch in the thread that called this method.
                    DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                }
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

    private void configureServices(final ArrayList<Service> services)
    {
        // Checkboxes must be created and added on the UI thread, so the work is posted to the root
        // view's message queue instead of running on the worker thread.
        getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // If the fragment was detached while the request ran, getActivity() may be null,
                // so the chain stops here and only the dialog is closed.
                if (!isAdded())
                {
                    DialogUtils.dismissProgressDialog();
                    return;
                }

                for (Service s : services)
                {
                    AppCompatCheckBox checkBox = new AppCompatCheckBox(getActivity());
                    // Orange tints service boxes; types use yellow and products brown, so the
                    // groups differ by colour.
                    checkBox.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.orange));
                    checkBox.setText(s.getName());
                    // The tag is what configureFilters sends to the server; its cast there
                    // requires this value to be a Long.
                    checkBox.setTag(s.getId());

                    checkListServices.add(checkBox);
                    flowServices.addView(checkBox);
                }

                // Types are requested only after services are laid out, so requests never overlap
                // and the single dialog covers them one after another.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getTypes();
                        }
                        catch (Exception e)
                        {
                            // A network error, or the screen being left, ends the chain.
                            DialogUtils.dismissProgressDialog();

                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Same steps as getServices minus the session check; runs on a worker thread and passes the
     * result to configureTypes.
     */
    private void getTypes() throws IOException
    {
        if(Utils.isNetworkAvailable(getActivity()))
        {
            Call<ResponseTypes> call = service.getTypes(sessionManager.getAuthToken());
            Response<ResponseTypes> response = call.execute();

            if(response.isSuccessful())
            {
                configureTypes(response.body().getTypes());
            }
            else
            {
                DialogUtils.dismissProgressDialog();
                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
            }
        }
        else
        {
            DialogUtils.dismissProgressDialog();
            DialogUtils.showConnectionErrorDialog(getActivity());
        }
    }

    private void configureTypes(final ArrayList<Type> types)
    {
        getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isAdded())
                {
                    DialogUtils.dismissProgressDialog();
                    return;
                }

                for (Type t : types)
                {
                    AppCompatCheckBox checkBox = new AppCompatCheckBox(getActivity());
                    checkBox.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.yellow));
                    checkBox.setText(t.getName());
                    checkBox.setTag(t.getId());

                    checkListTypes.add(checkBox);
                    flowTypes.addView(checkBox);
                }

                // Products are fetched last; configureProducts is the step that closes the dialog
                // on success.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getProducts();
                        }
                        catch (Exception e)
                        {
                            // A network error, or the screen being left, ends the chain.
                            DialogUtils.dismissProgressDialog();

                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    private void getProducts() throws IOException
    {
        if(Utils.isNetworkAvailable(getActivity()))
        {
            Call<ResponseProducts> call = service.getProducts(sessionManager.getAuthToken());
            Response<ResponseProducts> response = call.execute();

            if(response.isSuccessful())
            {
                configureProducts(response.body().getProducts());
            }
            else
            {
                DialogUtils.dismissProgressDialog();
                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
            }
        }
        else
        {
            DialogUtils.dismissProgressDialog();
            DialogUtils.showConnectionErrorDialog(getActivity());
        }
    }

    /**
     * Final step of the chain: lays out product boxes on the UI thread and then ends the loading
     * state.
     */
    private void configureProducts(final ArrayList<Product> products)
    {
        getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isAdded())
                {
                    DialogUtils.dismissProgressDialog();
                    return;
                }

                for (Product p : products)
                {
                    AppCompatCheckBox checkBox = new AppCompatCheckBox(getActivity());
                    checkBox.setSupportButtonTintList(ContextCompat.getColorStateList(getActivity(), R.color.brown));
                    checkBox.setText(p.getName());
                    checkBox.setTag(p.getId());

                    checkListProducts.add(checkBox);
                    flowProducts.addView(checkBox);
                }

                // Normal end of the chain, reached only when all three requests succeeded.
                DialogUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Both buttons share this handler: the keyword button searches by name alone, and any other
     * view, in practice the filter button registered in onViewCreated, searches by checked
     * filters.
     */
    @Override
    public void onClick(View view)
    {
        hiddenKeyboard();

        if(view.getId() == R.id.search_key_word)
        {
            // Text made only of spaces is not empty, so it is sent as the name unchanged.
            if (!keyWord.getText().toString().isEmpty())
            {
                PostSearchEstablishment postSearchEstablishment = new PostSearchEstablishment();
                postSearchEstablishment.setName(keyWord.getText().toString());

                searchEstablishment(postSearchEstablishment);
            }
            else
            {
                Toast.makeText(getActivity(), "Digite alguma palavra para ser pesquisada", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            configureFilters();
        }
    }

    /**
     * Hides the soft keyboard only when the keyword field has focus, using the window token of the
     * fragment's root view.
     */
    private void hiddenKeyboard()
    {
        if (keyWord.hasFocus())
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Collects the tags of every checked box into the request's three id lists. Example: checking
     * one type tagged 3 and two products tagged 5 and 8 yields types [3], services [] and products
     * [5, 8], and the search runs; with nothing checked, a toast is shown and no request is made.
     */
    private void configureFilters()
    {
        PostSearchEstablishment postSearchEstablishment = new PostSearchEstablishment();
        // Becomes true as soon as any box in any of the three groups is checked.
        Boolean existFilter = false;

        for (AppCompatCheckBox check : checkListTypes)
        {
            if (check.isChecked())
            {
                postSearchEstablishment.getTypes().add((Long)check.getTag());
                existFilter = true;
            }
        }

        for (AppCompatCheckBox check : checkListServices)
        {
            if (check.isChecked())
            {
                postSearchEstablishment.getServices().add((Long)check.getTag());
                existFilter = true;
            }
        }

        for (AppCompatCheckBox check : checkListProducts)
        {
            if (check.isChecked())
            {
                postSearchEstablishment.getProducts().add((Long)check.getTag());
                existFilter = true;
            }
        }

        if (existFilter)
        {
            searchEstablishment(postSearchEstablishment);
        }
        else
        {
            Toast.makeText(getActivity(), "Escolha ao menos um filtro para efetuar a busca", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Forwards the location from this fragment's arguments under the same "LOCATION" key, and the
     * request under "PSE", the key SearchResultController reads; this fragment therefore needs
     * arguments when it is created.
     */
    private void searchEstablishment(PostSearchEstablishment postSearchEstablishment)
    {
        LatLng userPosition = getArguments().getParcelable("LOCATION");

        Bundle bundle = new Bundle();
        bundle.putParcelable("LOCATION", userPosition);
        bundle.putSerializable("PSE", postSearchEstablishment);

        SearchResultController searchResultController = new SearchResultController();
        searchResultController.setArguments(bundle);

        // addToBackStack lets the back button return to this search screen after replace swaps in
        // the results.
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("search").
                replace(R.id.container, searchResultController).commit();
    }
}
