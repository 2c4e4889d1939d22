/*
 * Rates an establishment on four criteria and adds one free text opinion. onViewCreated reads the
 * name and id from the arguments and starts an asynchronous fetch of the rating categories into
 * the categories field; the send button works only once that fetch has filled it.
 * configureAndSendEvaluation requires a non-zero rating on every bar and builds one rated item per
 * criterion. It looks up each category id by name with getIdTo, posts the list with the session
 * token and leaves the screen when the server accepts it.
 */
package br.com.lanratra.Controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.lanratra.Api.ConnectionService;
import br.com.lanratra.Model.EvaluationCategories;
import br.com.lanratra.Model.RatedItem;
import br.com.lanratra.Model.ResponseEvaluation;
import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatingController extends Fragment implements View.OnClickListener {

    private TextView name;
    private EditText opnion;

    private RatingBar ratingBeer;
    private RatingBar ratingMenu;
    private RatingBar ratingEnvironment;
    private RatingBar ratingAttendance;

    /**
     * Read from the IDESTABLISHMENT argument; Bundle.getLong gives 0 when that key is absent.
     */
    private long idEstablishment;

    /**
     * Null until the category request succeeds. onClick treats null as "sending not possible yet",
     * and a failed or refused request leaves it null.
     */
    private ArrayList<EvaluationCategories> categories;

    private View btnSend;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating_view, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnSend = view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);

        name = (TextView) view.findViewById(R.id.establishment_name);
        opnion = (EditText) view.findViewById(R.id.opnion);

        ratingBeer = (RatingBar) view.findViewById(R.id.beer);
        ratingMenu = (RatingBar) view.findViewById(R.id.menu);
        ratingEnvironment = (RatingBar) view.findViewById(R.id.environment);
        ratingAttendance = (RatingBar) view.findViewById(R.id.attendance);

        //verifica se foram passados os dados do estabelecimento
        if (getArguments() != null) {
            String name = getArguments().getString("NAME");
            this.name.setText(name);

            this.idEstablishment = getArguments().getLong("IDESTABLISHMENT");

            //recupera as categorias da avaliacao
            recoverEvaluateCategories();
        } else {
            //exibe um dialog com a mensagem de erro
            DialogUtils.showMessageDialog(getActivity(), "Erro", "Ocorreu um erro e não será possível avaliar o estabelecimento, tente de novo.");
        }
    }

    /**
     * Fetches the category list that maps criterion names to server ids. Only a successful
     * response stores it. A failure shows no dialog here and is not retried; it surfaces later,
     * when the send button reports an error.
     */
    private void recoverEvaluateCategories() {
        SessionManager sessionManager = SessionManager.getInstance(getActivity());

        //verifica se existe sessão ativa
        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                ConnectionService connectionService = Utils.createRetrofitInstance();

                Call<ResponseEvaluation> call = connectionService.getEvaluationCategories(sessionManager.getAuthToken());
                call.enqueue(new Callback<ResponseEvaluation>() {
                    @Override
                    public void onResponse(Call<ResponseEvaluation> call, Response<ResponseEvaluation> response) {
                        if (response.isSuccessful()) {
                            //recupera as categorias da avaliacao
                            categories = response.body().getCategories();
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseEvaluation> call, Throwable t) {

                    }
                });
            } else {
                //exibe dialog de conexão na tela
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            //exibe dialog de sessão expirada
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        // Only btnSend registers this fragment as its listener, so this id check matches just that
        // button.
        if (v.getId() == R.id.btn_send) {
            // Tapping before the category response arrives, or after it failed, lands in the else
            // branch with categories still null.
            if (categories != null) {
                configureAndSendEvaluation();
            } else {
                //exibe dialog informando que houve erro na action
                DialogUtils.showErrorActionDialog(getActivity());
            }
        }
    }

    private void configureAndSendEvaluation() {
        System.out.println("Beer: " + ratingBeer.getRating());
        System.out.println("Menu: " + ratingMenu.getRating());
        System.out.println("Environment: " + ratingEnvironment.getRating());
        System.out.println("Attendance: " + ratingAttendance.getRating());

        //verifica se a nota foi inserida em todos os campos
        if (ratingBeer.getRating() != 0 && ratingMenu.getRating() != 0 && ratingEnvironment.getRating() != 0 && ratingAttendance.getRating() != 0) {
            // Zero is read as "not rated", so any bar left at zero stops the send and shows the
            // warning at the end of this method.
            SessionManager sessionManager = SessionManager.getInstance(getActivity());
            if (sessionManager.hasAuth()) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Enviando os dados.");

                    // Four items are built, one per bar. Each carries the same establishment id
                    // and the same opinion text, so the text is sent four times.
                    ArrayList<RatedItem> ratedItems = new ArrayList<>();

                    RatedItem ratedItem = new RatedItem();
                    // The category names must match the server's names exactly, accents and case
                    // included, or getIdTo returns 0 for that item.
                    ratedItem.setIdRatingCategory(getIdTo("Atendimento"));
                    // getRating returns a float and the cast truncates it, so a value of 3.5 would
                    // be sent as 3.
                    ratedItem.setValue((int) ratingAttendance.getRating());
                    ratedItem.setIdEmporium(idEstablishment);
                    ratedItem.setText(opnion.getText().toString());
                    ratedItems.add(ratedItem);

                    ratedItem = new RatedItem();
                    ratedItem.setIdRatingCategory(getIdTo("Ambiente"));
                    ratedItem.setValue((int) ratingEnvironment.getRating());
                    ratedItem.setIdEmporium(idEstablishment);
                    ratedItem.setText(opnion.getText().toString());
                    ratedItems.add(ratedItem);

                    ratedItem = new RatedItem();
                    ratedItem.setIdRatingCategory(getIdTo("Cardápio"));
                    ratedItem.setValue((int) ratingMenu.getRating());
                    ratedItem.setIdEmporium(idEstablishment);
                    ratedItem.setText(opnion.getText().toString());
                    ratedItems.add(ratedItem);

                    ratedItem = new RatedItem();
                    ratedItem.setIdRatingCategory(getIdTo("Carta de Cervejas"));
                    ratedItem.setValue((int) ratingBeer.getRating());
                    ratedItem.setIdEmporium(idEstablishment);
                    ratedItem.setText(opnion.getText().toString());
                    ratedItems.add(ratedItem);

                    ConnectionService connectionService = Utils.createRetrofitInstance();

                    // The session token is passed as the first argument, and the list of four
                    // items as the body of the call.
                    Call<ResponseBody> call = connectionService.rateUs(sessionManager.getAuthToken(), ratedItems);
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The dialog is closed before the isAdded check so that it does not
                            // outlive a screen the user has already left.
                            DialogUtils.dismissProgressDialog();
                            if (!isAdded()) {
                                return;
                            }

                            if (response.isSuccessful()) {
                                DialogUtils.showMessageDialog(getActivity(), "", "Sua avaliação foi registrada com sucesso");

                                // After the success message, this screen is popped off the back
                                // stack, returning to the screen that opened it.
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                try {
                                    // errorBody().string() reads the body and can throw
                                    // IOException; in that case no dialog is shown and only the
                                    // stack trace is printed.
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
                            //exibe dialog informando que houve erro na action
                            DialogUtils.showErrorActionDialog(getActivity());
                        }
                    });
                } else {
                    //exibe dialog de conexão na tela
                    DialogUtils.showConnectionErrorDialog(getActivity());
                }
            } else {
                //exibe dialog de sessão expirada
                DialogUtils.showExpiredSessionDialog(getActivity());
            }
        } else {
            //exibe um dialog indicando que a nota é necessária para todos os campos
            DialogUtils.showMessageDialog(getActivity(), "Atenção", "É necessário avaliar os 4 critérios para concluir.");
        }
    }


    /**
     * Linear search of categories by exact name, returning the id of the first match or 0 when
     * none matches. For example, with categories (3, Ambiente) and (5, Cardápio),
     * getIdTo("Cardápio") returns 5 and getIdTo("Atendimento") returns 0. Reached only after
     * onClick has checked that categories is not null.
     */
    private long getIdTo(String category) {
        for (EvaluationCategories evaluationCategories : categories) {
            if (evaluationCategories.getName().equals(category)) {
                return evaluationCategories.getId();
            }
        }

        return 0;
    }

}
