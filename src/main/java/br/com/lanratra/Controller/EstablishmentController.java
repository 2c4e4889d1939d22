/*
 * Shows one establishment's profile. Once the view exists, it reads the establishment id from the
 * arguments, binds the layout views, then fetches the record through Retrofit; on success it fills
 * in the name, phone, types, address, opening hours, services, products, social links, site and
 * e-mail. The fetched establishment is kept in a field shared by the click and touch handlers, so
 * the indication button, slideshow and rating bar act on it only after the fetch. One onClick
 * handles the dialer, browser links, mail, the indication request and image cycling, and a touch
 * on the rating bar opens a rating screen. Network callbacks return early when the fragment is no
 * longer added.
 */
package br.com.lanratra.Controller;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.Establishment.Establishment;
import br.com.lanratra.Model.Establishment.EstablishmentOperations;
import br.com.lanratra.Model.Establishment.EstablishmentProduct;
import br.com.lanratra.Model.Establishment.EstablishmentType;
import br.com.lanratra.Model.Establishment.ResponseEstablishment;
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

/**
 * The fragment is its own click and touch listener, and the handlers tell sources apart by view
 * id, so any view registered with this fragment needs a matching case in onClick or onTouch.
 */
public class EstablishmentController extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Position within establishment.getImages() of the image shown in imageContainer; it starts at
     * 0 because configureData loads image 0, and onClick advances it with wrap-around.
     */
    private int currentImageIndex = 0;

    /**
     * Read from the "IDESTABLISHMENT" argument and sent to the server in recoverEstablishment.
     */
    private String idEstablishment;
    /**
     * Set only in the successful fetch callback and null until then, which onClick checks before
     * indicating or cycling images.
     */
    private Establishment establishment;

    private View btnSlideShow;
    private TextView btnIndication;
    private ImageView imageContainer;
    private TextView name;
    private TextView phone;
    private TextView type;
    private TextView descrition;
    private TextView address;
    private TextView operations;
    private LinearLayout containerServices;
    private LinearLayout containerProducts;
    private LinearLayout containerSocialNetworks;
    private LinearLayout containerSite;
    private LinearLayout containerEmail;
    private TextView tvSite;
    private TextView tvEmail;
    /**
     * Held as a plain View and cast to RatingBar when the rating is set.
     */
    private View ratingBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.establishment_perfil_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is no id, so no views are bound and no request is made; only an
        // error dialog is shown.
        if (getArguments() != null) {
            // Recover id establishment
            this.idEstablishment = getArguments().getString("IDESTABLISHMENT");
            // Views must be bound before the request, because the success callback writes into
            // them through configureData.
            this.configureDataObjects();
            this.recoverEstablishment();
        } else {
            DialogUtils.showErrorActionDialog(getActivity());
        }
    }

    /**
     * Looks up each view in the inflated layout and registers this fragment as click listener on
     * the phone, slideshow and indication views; it runs from onViewCreated, after the layout
     * exists.
     */
    private void configureDataObjects() {
        // Define das views que sofrerao os requests.
        this.imageContainer = (ImageView) this.getView().findViewById(R.id.establishment_image);
        this.name = (TextView) this.getView().findViewById(R.id.establishment_name);
        this.phone = (TextView) this.getView().findViewById(R.id.establishment_phone);
        this.phone.setOnClickListener(this);
        this.type = (TextView) this.getView().findViewById(R.id.establishment_type);
        this.descrition = (TextView) this.getView().findViewById(R.id.establishment_description);
        this.address = (TextView) this.getView().findViewById(R.id.establishment_address);
        this.operations = (TextView) this.getView().findViewById(R.id.establishment_operations);
        this.containerServices = (LinearLayout) this.getView().findViewById(R.id.container_services);
        this.containerProducts = (LinearLayout) this.getView().findViewById(R.id.container_products);
        this.containerSocialNetworks = (LinearLayout) this.getView().findViewById(R.id.container_social_networks);
        this.containerSite = (LinearLayout) this.getView().findViewById(R.id.container_site);
        this.containerEmail = (LinearLayout) this.getView().findViewById(R.id.container_email);
        this.btnSlideShow = this.getView().findViewById(R.id.btn_slide_show);
        this.btnSlideShow.setOnClickListener(this);
        this.btnIndication = (TextView) this.getView().findViewById(R.id.btn_indication);
        this.btnIndication.setOnClickListener(this);
        this.ratingBar = this.getView().findViewById(R.id.rating_bar);
    }

    /**
     * Recupera os dados do estabelecimento no servidor
     */
    private void recoverEstablishment() {
        // A request goes out only with a stored session and an available network; otherwise a
        // session-expired or connection dialog is shown and the screen stays unfilled.
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        if (sessionManager.hasAuth()) {

            if (Utils.isNetworkAvailable(getActivity())) {

                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Recuperando dados do estabelecimento.");

                // Recupera os dados do estabelecimento pelo id
                ConnectionService service = Utils.createRetrofitInstance();
                // Asynchronous call whose callbacks run later, possibly after the user has left
                // this screen.
                Call<ResponseEstablishment> call = service.getEmporium(sessionManager.getAuthToken(), this.idEstablishment);
                call.enqueue(new Callback<ResponseEstablishment>() {
                    @Override
                    public void onResponse(Call<ResponseEstablishment> call, Response<ResponseEstablishment> response) {

                        // Remove dialog
                        DialogUtils.dismissProgressDialog();
                        // The progress dialog is dismissed first so it never lingers; the fragment
                        // is checked afterwards because getActivity() and the views cannot be used
                        // once it is detached.
                        if (!isAdded()) {
                            return;
                        }

                        if (response.isSuccessful()) {
                            // The field is assigned before configureData because configureData and
                            // every later handler read establishment rather than the response.
                            establishment = response.body().getEmporium();
                            configureData();
                        } else {
                            try {
                                // Reading the error body may throw IOException, which is only
                                // logged.
                                DialogUtils.showErrorDialog(getActivity(), response.code(), response.errorBody().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseEstablishment> call, Throwable t) {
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
     * Configura os dados do estabelecimento nas views
     */
    private void configureData() {
        // Configura informacoes na tela
        this.name.setText(this.establishment.getName());
        this.phone.setText(this.establishment.getPhone());
        // Always starts with the first image, if any. The slideshow index starts at 0 to match.
        if (!this.establishment.getImages().isEmpty()) {
            loadImageToContainer(this.establishment.getImages().get(0).getUrlImage());
        }

        // The type text is rebuilt from empty by appending "name, " for each type and then
        // trimming the trailing separator; for types "Bar" and "Pub" it goes "Bar, ", then "Bar,
        // Pub, ", and ends as "Bar, Pub".
        this.type.setText("");
        boolean hasType = false;
        for (EstablishmentType et : this.establishment.getTypes()) {
            this.type.setText(this.type.getText().toString().concat(et.getName() + ", "));
            hasType = true;
        }

        // Trimming only after at least one type was appended keeps an empty text from being cut
        // below zero length.
        if (hasType) {
            this.type.setText(this.type.getText().toString().substring(0, this.type.getText().toString().length() - 2));
        }

        this.descrition.setText(this.establishment.getDescription());
        // The map link is set only when an address exists; without one the fixed message is shown
        // and the address is not clickable.
        if (this.establishment.getAddress() != null) {
            this.address.setText(this.establishment.getAddress());

            // Define evento de click no endereco
            this.address.setOnClickListener(new View.OnClickListener() {
                // On click, builds a map URL from the coordinates with the URI-encoded name in
                // parentheses as the place label and opens it with ACTION_VIEW.
                @Override
                public void onClick(View view) {
                    // Abre mapa com a posicao do estabelecimento
                    String urlAddress = "http://maps.google.com/maps?q=" + establishment.getLatitude() + "," + establishment.getLongitude() + "(" + Uri.encode(establishment.getName()) + ")&iwloc=A&hl=es";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
                    startActivity(intent);
                }
            });

        } else {
            this.address.setText("Endereço nao informado");
        }

        // The label reflects the server's indicated flag; indicateEstablishment later flips it by
        // comparing with "INDICAR", so these strings must match that comparison.
        if (this.establishment.isIndicated()) {
            this.btnIndication.setText("INDICADO");
        } else {
            this.btnIndication.setText("INDICAR");
        }

        // Configura a nota
        ((RatingBar) this.ratingBar).setRating(this.establishment.getAverage());

        // The touch listener that opens the rating screen is attached only when the establishment
        // is not yet rated, so tapping the bar of a rated establishment opens nothing.
        if (!this.establishment.isRatinged()) {
            this.ratingBar.setOnTouchListener(this);
        }

        // These steps append to their views and containers rather than replacing content, so each
        // expects to run once per loaded establishment.
        this.configureOperations();
        this.configureServices();
        this.configureProducts();
        this.configureSocialNetworks();
        this.configureSiteAndEmail();
    }

    /**
     * Configura o container da imagens
     */
    private void loadImageToContainer(String urlImage) {
        // Glide loads asynchronously into imageContainer and caches on disk with
        // DiskCacheStrategy.ALL. It shows the image icon while loading and the clear icon on
        // failure, and a later call on the same view replaces the pending load.
        Glide.with(getActivity())
                .load(urlImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_clear_white_36dp)
                .centerCrop()
                .placeholder(R.drawable.ic_image_white_36dp)
                .into(this.imageContainer);
    }

    /**
     * Configura as operacoes do estabelecimento
     */
    private void configureOperations() {
        // Appends one line per operation entry to whatever the text already holds, for example
        // "Seg: 08:00 - 18:00" followed by a newline.
        for (EstablishmentOperations eo : this.establishment.getOperations()) {
            this.operations.setText(this.operations.getText().toString() + this.getOperationsData(eo) + "\n");
        }
    }


    /**
     * Retorna a string com os dados de operacao do dia em questao
     */
    private String getOperationsData(EstablishmentOperations eo) {

        String day = "";
        // Day 0 is Sunday through 6 for Saturday; any other value leaves only the colon, so the
        // line still shows its hours.
        switch (eo.getDayOfWeek()) {
            case 0:
                day = "Dom:";
                break;
            case 1:
                day = "Seg:";
                break;
            case 2:
                day = "Ter:";
                break;
            case 3:
                day = "Qua:";
                break;
            case 4:
                day = "Qui:";
                break;
            case 5:
                day = "Sex:";
                break;
            case 6:
                day = "Sab:";
                break;
            default:
                day = ":";
        }

        // Drops the last three characters of each time, so a value such as "08:00:00" becomes
        // "08:00"; a value shorter than three characters throws.
        String openAt = eo.getOpenAt().substring(0, eo.getOpenAt().length() - 3);
        String closeAt = eo.getCloseAt().substring(0, eo.getCloseAt().length() - 3);

        return day + " " + openAt + " - " + closeAt;
    }

    /**
     * Configura os servicos do estabelecimento
     */
    private void configureServices() {

        // Services are laid out two per row: with 5 services the loop visits i = 0, 2, 4, giving
        // rows (0,1), (2,3) and (4), the last with an empty second name.
        int countServices = this.establishment.getServices().size();

        for (int i = 0; i < countServices; i += 2) {
            String service1 = this.establishment.getServices().get(i).getName();
            String service2 = "";
            if (i + 1 < countServices) {
                service2 = this.establishment.getServices().get(i + 1).getName();
            }
            insertService(service1, service2);
        }
    }

    /**
     * Builds one horizontal row with weight sum 1.0 in which each text has zero width and weight
     * 0.5, so two names split the row evenly and a lone name takes the left half.
     */
    private void insertService(String service1, String service2) {

        LinearLayout l = new LinearLayout(getActivity());
        l.setPadding(15, 5, 15, 5);
        l.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.setWeightSum(1.0f);
        l.setLayoutParams(params);

        TextView t1 = new TextView(getActivity());
        t1.setText(service1);
        t1.setTextColor(Color.WHITE);
        ViewGroup.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
        t1.setLayoutParams(p1);
        l.addView(t1);

        // The empty literal passed for an odd final service leaves the row with a single cell.
        if (service2 != "") {
            TextView t2 = new TextView(getActivity());
            t2.setText(service2);
            t2.setTextColor(Color.WHITE);
            ViewGroup.LayoutParams p2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
            t2.setLayoutParams(p2);
            l.addView(t2);
        }

        this.containerServices.addView(l);
    }

    private void configureProducts() {
        for (EstablishmentProduct ep : this.establishment.getProducts()) {
            this.insertProduct(ep);
        }
    }

    /**
     * Each product becomes a vertical block: a bold line joining name, brewery, style, ABV and IBU
     * with " | ", and the description below it.
     */
    private void insertProduct(EstablishmentProduct ep) {

        LinearLayout l = new LinearLayout(getActivity());
        l.setPadding(15, 5, 15, 5);
        l.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(params);

        String dataProduct = "";
        dataProduct += "Cerveja: " + ep.getName() + " | ";
        dataProduct += "Cervejaria: " + ep.getBrewery() + " | ";
        // getStyle() is dereferenced directly, so each product needs a style object.
        dataProduct += "Estilo: " + ep.getStyle().getName() + " | ";
        dataProduct += "%ABV: " + ep.getAlcoholicStrenght() + " | ";
        dataProduct += "IBU: " + ep.getIBU();

        TextView t1 = new TextView(getActivity());
        t1.setText(dataProduct);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        t1.setTextColor(Color.BLACK);
        ViewGroup.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t1.setLayoutParams(p1);
        l.addView(t1);

        TextView t2 = new TextView(getActivity());
        t2.setText(ep.getDescription());
        t2.setTextColor(Color.BLACK);
        ViewGroup.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        t2.setLayoutParams(p2);
        l.addView(t2);

        this.containerProducts.addView(l);
    }


    /**
     * Inflates the social-links layout with no parent and adds it to its container. Each network
     * that has a link gets that link stored as the view's tag, with this fragment as click
     * listener, and each network without one is hidden.
     */
    private void configureSocialNetworks() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.social_networks_view, null);

        View viewFace = view.findViewById(R.id.snfacebook);
        if (this.establishment.getFacebook() != null) {
            String link = this.establishment.getFacebook();
            if (!link.contains("http")) {
                link = "http://".concat(link);
            }
            viewFace.setTag(link);
            viewFace.setOnClickListener(this);
        } else {
            viewFace.setVisibility(View.GONE);
        }

        View viewInstagram = view.findViewById(R.id.sninstagram);
        if (this.establishment.getInstagram() != null) {
            String link = this.establishment.getInstagram();
            if (!link.contains("http")) {
                link = "http://".concat(link);
            }
            viewInstagram.setTag(link);
            viewInstagram.setOnClickListener(this);
        } else {
            viewInstagram.setVisibility(View.GONE);
        }

        View viewTwitter = view.findViewById(R.id.sntwitter);
        if (this.establishment.getTwitter() != null) {
            String link = this.establishment.getTwitter();
            if (!link.contains("http")) {
                link = "http://".concat(link);
            }
            viewTwitter.setTag(link);
            viewTwitter.setOnClickListener(this);
        } else {
            viewTwitter.setVisibility(View.GONE);
        }

        View viewYoutube = view.findViewById(R.id.snyoutube);
        if (this.establishment.getYoutube() != null) {
            String link = this.establishment.getYoutube();
            if (!link.contains("http")) {
                link = "http://".concat(link);
            }
            viewYoutube.setTag(link);
            viewYoutube.setOnClickListener(this);
        } else {
            viewYoutube.setVisibility(View.GONE);
        }

        this.containerSocialNetworks.addView(view);
    }

    /**
     * The site and e-mail texts are filled and made clickable only when the value is present; an
     * absent value leaves the layout's existing child untouched.
     */
    private void configureSiteAndEmail() {
        if (this.establishment.getSite() != null) {
            this.tvSite = (TextView) this.containerSite.findViewById(R.id.child_site);
            this.tvSite.setText(this.establishment.getSite());
            this.tvSite.setOnClickListener(this);

            String site = this.establishment.getSite();
            if (!site.contains("http")) {
                site = "http://".concat(site);
            }
            this.tvSite.setTag(site);
        }

        if (this.establishment.getEmailPublic() != null) {
            this.tvEmail = (TextView) this.containerEmail.findViewById(R.id.child_email);
            this.tvEmail.setText(this.establishment.getEmailPublic());
            this.tvEmail.setTag(this.establishment.getEmailPublic());
            this.tvEmail.setOnClickListener(this);
        }
    }


    @Override
    public void onClick(View view) {
        // The link and e-mail cases read the URL or address from the view's tag, which was set
        // during configuration.
        int id = view.getId();
        switch (id) {
            case R.id.snfacebook:
            case R.id.sninstagram:
            case R.id.sntwitter:
            case R.id.snyoutube:
            case R.id.child_site:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag().toString()));
                startActivity(browserIntent);
                break;
            case R.id.child_email:
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                // The address goes into a mailto URI as the "to" parameter, with an empty subject
                // and body.
                Uri data = Uri.parse("mailto:?subject=&body=&to=" + view.getTag().toString());
                emailIntent.setData(data);
                startActivity(emailIntent);
                break;
            case R.id.establishment_phone:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // The dialer number is the displayed text with parentheses removed and a leading 0
                // added; "(11) 91234-5678" becomes "tel:011 91234-5678".
                String phn = this.phone.getText().toString();
                phn = phn.replace("(", "");
                phn = phn.replace(")", "");
                intent.setData(Uri.parse("tel:0" + phn));
                startActivity(intent);
                break;
            case R.id.btn_indication:
                // Does nothing until the establishment has loaded.
                if (this.establishment != null) {
                    this.indicateEstablishment();
                }
                break;
            case R.id.btn_slide_show:
                System.out.println("==> slideshow");
                // With no loaded establishment or no images there is nothing to cycle.
                if (this.establishment == null || this.establishment.getImages().isEmpty()) {
                    break;
                }
                // Advances and wraps around: with 3 images the index goes 0, 1, 2, 0.
                if (this.currentImageIndex + 1 < this.establishment.getImages().size()) {
                    this.currentImageIndex++;
                } else {
                    this.currentImageIndex = 0;
                }
                loadImageToContainer(this.establishment.getImages().get(this.currentImageIndex).getUrlImage());
                break;
            default:
                break;
        }
    }

    /**
     * Indica o estabelecimento
     */
    private void indicateEstablishment() {
        // Uses the same session and network gates as recoverEstablishment, but shows no progress
        // dialog.
        SessionManager sessionManager = SessionManager.getInstance(getActivity());
        if (sessionManager.hasAuth()) {

            if (Utils.isNetworkAvailable(getActivity())) {
                JsonObject obj = new JsonObject();
                // The request body is a JSON object whose "Id" property holds the establishment
                // id.
                obj.addProperty("Id", this.establishment.getId());

                // Envia a indicacao ao servidor e alterna o texto do botao
                ConnectionService service = Utils.createRetrofitInstance();
                Call<ResponseBody> call = service.indicateEstablishment(sessionManager.getAuthToken(), obj);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!isAdded()) {
                            return;
                        }

                        if (!response.isSuccessful()) {
                            Toast.makeText(getActivity(), "Não foi possível indicar o estabeleciamento", Toast.LENGTH_SHORT).show();
                        } else {
                            // On success the label is toggled locally rather than read back from
                            // the response, so the result depends on the label set in
                            // configureData.
                            if (btnIndication.getText().toString().equals("INDICAR")) {
                                btnIndication.setText("INDICADO");
                            } else {
                                btnIndication.setText("INDICAR");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        t.printStackTrace();
                        if (!isAdded()) {
                            return;
                        }
                        Toast.makeText(getActivity(), "Não foi possível indicar o estabeleciamento", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Acts only when the finger lifts from the rating bar. It replaces the content of
        // R.id.container with a RatingController that receives the id and name, and adds the
        // transaction to the back stack under "Rating" so that Back returns here.
        if (view.getId() == R.id.rating_bar && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            System.out.println("==> rating");
            RatingController ratingController = new RatingController();
            Bundle bundle = new Bundle();
            bundle.putLong("IDESTABLISHMENT", this.establishment.getId());
            bundle.putString("NAME", this.establishment.getName());
            ratingController.setArguments(bundle);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .addToBackStack("Rating")
                    .replace(R.id.container, ratingController)
                    .commit();
        }
        // Returning true consumes every touch, so the bar never changes its own rating from user
        // input.
        return true;
    }
}
