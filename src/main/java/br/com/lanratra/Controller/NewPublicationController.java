/*
 * Lets the user publish a photo received in the fragment arguments together with a typed
 * description, and optionally share it on Facebook afterwards. The publish button runs
 * newPublication, which checks the session and network, shows a progress dialog and calls upload.
 * upload posts a multipart JPEG and the text, with the session token as the Authorization header.
 * The upload handler then either returns to the timeline or, when the Facebook box is ticked, goes
 * through checkFacebookShare. That method publishes at once if the current token already holds
 * publish_actions, or first asks for that permission through a login. The bitmap field set in
 * onViewCreated is the image that both the upload and the share use.
 */
package br.com.lanratra.Controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.lanratra.R;
import br.com.lanratra.SessionManager;
import br.com.lanratra.Utils.DialogUtils;
import br.com.lanratra.Utils.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NewPublicationController extends Fragment {

    private ImageView imgvPublication;
    private EditText editDescription;

    private View btnPublish;
    private View btnCancelPublish;

    /**
     * Image shown in the preview and later sent to the server and to Facebook; if it is null,
     * compress throws inside upload and the handler receives a failure with status 0.
     */
    private Bitmap bitmap;

    /**
     * Read only after the upload succeeds, so changing it while the request is running still
     * decides whether the share happens.
     */
    private AppCompatCheckBox checkFacebook;

    /**
     * Singleton login manager, fetched only when the current token lacks the publish permission
     * and a login has to ask for it.
     */
    private LoginManager loginManager;

    /**
     * Created anew on each share attempt and handed to the login manager together with the
     * callback that publishes once the permission is granted.
     */
    private CallbackManager callbackManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.new_publication_view, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgvPublication = (ImageView) view.findViewById(R.id.imgv_publication);
        editDescription = (EditText) view.findViewById(R.id.edit_description);

        btnPublish = view.findViewById(R.id.btn_publish);
        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPublication();
            }
        });

        btnCancelPublish = view.findViewById(R.id.btn_cancel_publish);
        btnCancelPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTimeLine();
            }
        });

        checkFacebook = (AppCompatCheckBox) view.findViewById(R.id.check_facebook);

        // The image is expected under the BITMAP key; getParcelable returns null when the key is
        // missing, and the preview then stays empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bitmap = bundle.getParcelable("BITMAP");

            System.out.println("==> BITMAP: " + bitmap);

            imgvPublication.setImageBitmap(bitmap);
        } else {
            System.out.println("==> ELSE BUNDLE");
        }
    }

    /**
     * All upload and share outcomes end here. The progress dialog is dismissed first so it never
     * stays over the timeline. Popping the back stack entry this screen was opened with brings
     * back the timeline, which reloads its first page.
     */
    private void goToTimeLine() {
        DialogUtils.dismissProgressDialog();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }

    /**
     * Cria uma nova publicação
     */
    private void newPublication() {
        // Session and network are checked before the progress dialog opens, so a refused attempt
        // shows only its own dialog and leaves the form as typed.
        SessionManager sessionManager = SessionManager.getInstance(getActivity());

        if (sessionManager.hasAuth()) {
            if (Utils.isNetworkAvailable(getActivity())) {
                DialogUtils.showProgressDialog(getActivity(), "Aguarde", "Realizando publicação.");

                //recupera o token para autenticar o usuário e poder enviar o post
                String auth = sessionManager.getAuthToken();

                // Captured once as final so the success handler shares this same caption on
                // Facebook, even if the field changes while the upload runs.
                final String text = editDescription.getText().toString();

                // upload turns this map into one header per entry; this single entry yields a
                // header array of length 1 that carries the raw session token.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", auth);

                //envia a imagem e o texto ao servidor
                upload(getActivity(), text, headers, bitmap, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        System.out.println("==> onSuccess: " + statusCode + "    " + responseBody.toString());
                        // The response can arrive after the user has left this screen; at that
                        // point getActivity() returns null, so only the progress dialog is closed.
                        if (!isAdded()) {
                            DialogUtils.dismissProgressDialog();
                            return;
                        }

                        // The progress dialog stays open during the share flow, and goToTimeLine
                        // closes it when that flow reaches it.
                        if (checkFacebook.isChecked()) {
                            checkFacebookShare(bitmap, text);
                        } else {
                            goToTimeLine();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        //sem resposta do servidor (ex.: timeout) o corpo vem nulo
                        String body = responseBody != null ? new String(responseBody) : "";

                        DialogUtils.dismissProgressDialog();
                        if (!isAdded()) {
                            return;
                        }
                        // Status 0 with an empty body here means the request was never sent, for
                        // example when upload caught an exception and reported it through
                        // sendFailureMessage.
                        DialogUtils.showErrorDialog(getActivity(), statusCode, body);

                        System.out.println("==> onFailure : " + statusCode + "    " + body);
                        goToTimeLine();
                    }
                });
            } else {
                //exibe dialog de conexão
                DialogUtils.showConnectionErrorDialog(getActivity());
            }
        } else {
            //exibe dialog de sessão expirada
            DialogUtils.showExpiredSessionDialog(getActivity());
        }
    }

    /**
     * Runs after a successful upload. With no current Facebook token it shows that the account is
     * not linked and returns to the timeline. If the token already holds publish_actions, it
     * publishes at once. Otherwise it registers a login callback and starts a login asking for
     * that permission: success publishes, while cancel or error shows a toast and returns.
     */
    private void checkFacebookShare(final Bitmap bitmap, final String description) {
        //verifica se o compartilhar no facebook foi selecionado
        if (checkFacebook.isChecked()) {
            //recupera o access token
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            //verifica se a conta está conectada ao facebook
            if (accessToken != null) {
                System.out.println("==> checkFacebook.isChecked()");

                callbackManager = CallbackManager.Factory.create();
                // The required set has one entry, so containsAll is true only when the token's
                // granted permissions include publish_actions.
                List<String> permissionNeeds = Arrays.asList("publish_actions");

                if (accessToken.getPermissions().containsAll(permissionNeeds)) {
                    System.out.println("==> ja possui permissão para publicar");

                    publishOnFacebook(bitmap, description);
                } else {
                    loginManager = LoginManager.getInstance();
                    // The callback is registered before the login starts so that the result of
                    // this login can reach it.
                    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            publishOnFacebook(bitmap, description);
                        }

                        @Override
                        public void onCancel() {
                            System.out.println("onCancel");

                            Toast.makeText(getActivity(), "Ocorreu um erro ao compartilhar no facebook!", Toast.LENGTH_SHORT).show();

                            goToTimeLine();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            System.out.println("onError");

                            Toast.makeText(getActivity(), "Ocorreu um erro ao compartilhar no facebook!", Toast.LENGTH_SHORT).show();

                            goToTimeLine();
                        }
                    });

                    System.out.println("==> NAO possui permissão para publicar");

                    // Starts an interactive login from the activity that asks only for the publish
                    // permission; the outcome arrives through the callback registered above.
                    loginManager.logInWithPublishPermissions(getActivity(), permissionNeeds);
                }
            } else {
                Toast.makeText(getActivity(), "Conta não vinculada ao facebook!", Toast.LENGTH_SHORT).show();

                goToTimeLine();
            }
        }
    }

    /**
     * Shares the image as a single photo with the description as its caption, using the current
     * token. The timeline is reached from the share callback on success, cancel or error. When the
     * token is missing or expired, nothing is sent and none of these callbacks runs.
     */
    private void publishOnFacebook(Bitmap bitmap, String description) {
        //recupera o access token
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            System.out.println("==> accessToken != null");

            if (!accessToken.isExpired()) {
                System.out.println("==> !accessToken.isExpired()");

                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).setCaption(description).build();

                SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

                // ShareApi posts directly with the current token, without showing a share dialog
                // to the user.
                ShareApi.share(sharePhotoContent, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        System.out.println("==> onSuccess: " + result.toString());

                        goToTimeLine();
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("==> onCancel: ");

                        goToTimeLine();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        System.out.println("==> onError: " + error.getMessage());
                        error.getCause().printStackTrace();
                        System.out.println("==> onError: " + error.getLocalizedMessage());

                        goToTimeLine();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Faz o envio da imagem e do texto ao servidor
     */
    public void upload(Context context, String text, HashMap<String, String> headers, Bitmap bitmap, ResponseHandlerInterface responseHandler) {
        // Stays null when headers is null, and the request is then posted without extra headers.
        Header[] headerArray = null;

        try {
            if (headers != null) {
                headerArray = new Header[headers.size()];
                int index = 0;
                for (String headerName : headers.keySet()) {
                    Header header = new BasicHeader(headerName, headers.get(headerName));
                    headerArray[index++] = header;
                }
            }

            // The whole image is compressed in memory to JPEG at quality 80, on the 0 to 100
            // scale, before the request is built.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

            InputStream is = new ByteArrayInputStream(outputStream.toByteArray());

            RequestParams params = new RequestParams();
            // Sent as the image part with the file name image.jpg and a JPEG content type; the
            // description goes as a separate text field.
            params.put("image", is, "image.jpg", "image/jpg");
            params.put("text", text);

            // Forces a multipart content type for the body, which carries both the file part and
            // the text field.
            params.setForceMultipartEntityContentType(true);

            // The system property lanratra.upload.url overrides the base address. The endpoint is
            // that base followed by post, so the base must end with a slash.
            String baseUrl = System.getProperty("lanratra.upload.url", "https://publications.example/api/");

            buildNewHttpClient().post(context, baseUrl + "post", headerArray, params, null, responseHandler);

            // post only queues the request and returns. Closing these streams here does no harm,
            // because closing byte array streams has no effect on their data.
            outputStream.close();
            is.close();

        } catch (Exception ex) {
            // Any exception, such as from compress on a missing image, reaches the handler as a
            // failure with status 0.
            ex.printStackTrace();
            responseHandler.sendFailureMessage(0, null, null, ex);
        }
    }

    /**
     * Builds a new client for every upload. The connect, general and response timeouts are each
     * set to 60 * 1000 = 60000 milliseconds, which is one minute.
     */
    private static AsyncHttpClient buildNewHttpClient() {
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(60 * 1000);
        client.setTimeout(60 * 1000);
        client.setResponseTimeout(60 * 1000);
        client.setMaxConnections(999);
        return client;
    }

}
