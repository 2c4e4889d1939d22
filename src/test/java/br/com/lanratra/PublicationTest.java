/*
 * End-to-end tests of the screens reached after login: drawer navigation, the timeline with its
 * paging and row binding, favouriting, reporting, publishing from the camera, comments, the user's
 * feed, the favourites grid and the publication detail. Each test logs in through home(email,
 * password) and then drives real views, polling with waitFor wherever a result arrives later.
 * Outcomes are checked in two places: on screen, and by calling the same Retrofit API directly
 * with the session's token (post, getTimeLine, getCommentList) or by reading server.reports and
 * ShareApi.SHARED. The helpers item, list and open give a laid-out row, the current screen's list,
 * and drawer navigation.
 */
package br.com.lanratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanratra.Adapter.TimeLineAdapter;
import br.com.lanratra.Controller.CommentController;
import br.com.lanratra.Controller.DetailPublicationController;
import br.com.lanratra.Controller.FavoriteController;
import br.com.lanratra.Controller.FeedUserController;
import br.com.lanratra.Controller.MapsController;
import br.com.lanratra.Controller.NewPublicationController;
import br.com.lanratra.Controller.SearchController;
import br.com.lanratra.Controller.TimeLineController;
import br.com.lanratra.Model.Post.PostData;
import br.com.lanratra.Utils.Utils;

import com.facebook.AccessToken;
import com.facebook.share.ShareApi;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PublicationTest extends AppTest {

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not bound yet, so the list
     * is scrolled and polled before the row's itemView is returned. On the timeline, item(list, 9)
     * both returns the tenth row and brings in page 2.
     */
    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor("item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads my_recycler_view from whatever screen current(home) holds, so one helper serves the
     * timeline, comments and both grids. It expects that screen's view to exist.
     */
    private static RecyclerView list(HomeActivity home) {
        return current(home).getView().findViewById(R.id.my_recycler_view);
    }

    /**
     * Fires the drawer menu item as a tap would, then waits until the current screen has the
     * expected class and also has a view, since callers read views from it straight away.
     */
    private static void open(HomeActivity home, int menuItem, Class<?> screen) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(menuItem, 0);
        waitFor(screen.getSimpleName(), () -> screen.isInstance(current(home)) && current(home).getView() != null);
    }

    /**
     * Reads a post straight from the API with the session's token, bypassing the UI, so a test can
     * confirm that a click really changed the stored post.
     */
    private PostData post(String id) throws Exception {
        String auth = SessionManager.getInstance(app).getAuthToken();
        return Utils.createRetrofitInstance().getPost(auth, id).execute().body().getPost();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        open(home, R.id.menu_my_degustation, FeedUserController.class);
        open(home, R.id.menu_favorites, FavoriteController.class);
        open(home, R.id.menu_search, SearchController.class);
        waitFor("the filters", () -> ((android.view.ViewGroup) current(home).getView().findViewById(R.id.flow_products)).getChildCount() > 0);
        open(home, R.id.menu_nearby_locations, MapsController.class);
        open(home, R.id.menu_timeline, TimeLineController.class);
        // The ternary turns a wrong final screen into a null mismatch. Otherwise it checks that
        // the session's current user is u-1.
        assertEquals("u-1", current(home) instanceof TimeLineController ? SessionManager.getInstance(app).getCurrentUser().getIdPublic() : null);
    }

    @Test
    public void timelineShowsNewestFirstAndLoadsTheNextPage() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        RecyclerView list = timeline(home);
        // The first timeline page holds 10 posts; page 2 adds 6, giving the 16 awaited below.
        assertEquals(10, list.getAdapter().getItemCount());

        // The newest post is a promotion: its establishment's name, no icons.
        View promotion = item(list, 0);
        assertEquals("Bar do Lúpulo", ((TextView) promotion.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals(View.GONE, promotion.findViewById(R.id.imgv_favorite).getVisibility());
        assertEquals(View.GONE, promotion.findViewById(R.id.imgv_comment).getVisibility());
        assertEquals("Ana Souza", ((TextView) item(list, 1).findViewById(R.id.tv_user_name)).getText().toString());
        // The promotion bound again on a post's recycled row opens no feed and shows no author.
        TimeLineAdapter.ViewHolder recycled = (TimeLineAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        ImageView picture = recycled.itemView.findViewById(R.id.profile_image);
        assertNotNull(picture.getDrawable());
        ((TimeLineAdapter) list.getAdapter()).onBindViewHolder(recycled, 0);
        assertFalse(recycled.itemView.findViewById(R.id.tv_user_name).performClick());
        assertNull(picture.getDrawable());

        // Reaching the last row of page 1, index 9, is what requests the next page.
        item(list, 9);
        waitFor("page 2", () -> list.getAdapter().getItemCount() == 16);
    }

    @Test
    public void favouriteAndUnfavouriteFollowTheServer() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        RecyclerView list = timeline(home);
        View p1 = item(list, 2);
        ImageView star = p1.findViewById(R.id.imgv_favorite);
        TextView count = p1.findViewById(R.id.tv_favorites);
        // p-1 sits at position 2 and starts favourited by this user, with one favourite.
        assertTrue(star.isSelected());
        assertEquals("1", count.getText().toString());

        star.performClick();
        waitFor("unfavourite", () -> !star.isSelected());
        assertEquals("0", count.getText().toString());
        // The server agrees, so the star's state is not only local.
        assertFalse(post("p-1").isFavorited());
        // Bound again, as when the row scrolls back, it keeps the new state.
        ((TimeLineAdapter) list.getAdapter()).onBindViewHolder((TimeLineAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2), 2);
        assertFalse(star.isSelected());
        assertEquals("0", count.getText().toString());

        star.performClick();
        waitFor("favourite", star::isSelected);
        assertEquals("1", count.getText().toString());
        // The icon must be the full-star drawable, not merely a selected view.
        assertEquals(shadowOf(star.getDrawable()).getCreatedFromResId(), R.drawable.ic_star_full);
        assertTrue(post("p-1").isFavorited());
    }

    @Test
    public void reportAsksThenSends() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        item(timeline(home), 2).findViewById(R.id.imgv_denouncement).performClick();
        // The click only opens a confirmation dialog; the empty report list shows nothing has been
        // sent yet.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tem certeza que deseja denunciar essa publicação?", dialogMessage());
        assertTrue(server.reports.isEmpty());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the thanks", () -> "Obrigado pela denuncia. Tomaremos as devidas providências.".equals(dialogMessage()));
        // Confirming sends exactly one report, for p-1.
        assertEquals(Arrays.asList("p-1"), server.reports);
    }

    @Test
    public void authorsNameOpensTheirFeedAndLongTextShowsSeeMore() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        View p2 = item(timeline(home), 1);
        TextView seeMore = p2.findViewById(R.id.see_more);
        // see_more appears only after the text has been laid out, hence the wait. The text is
        // collapsed to 3 lines, expands to 50 on click, and the link then hides.
        waitFor("see more", () -> seeMore.getVisibility() == View.VISIBLE);
        assertEquals(3, ((TextView) p2.findViewById(R.id.tv_description)).getMaxLines());
        seeMore.performClick();
        assertEquals(50, ((TextView) p2.findViewById(R.id.tv_description)).getMaxLines());
        assertEquals(View.GONE, seeMore.getVisibility());

        p2.findViewById(R.id.tv_user_name).performClick();
        waitFor("the author's feed", () -> current(home) instanceof FeedUserController);
        TextView name = current(home).getView().findViewById(R.id.tv_user_name);
        waitFor("the author's name", () -> "Ana Souza".equals(name.getText().toString()));
    }

    private NewPublicationController takePhoto(HomeActivity home) {
        // An 8 by 8 red bitmap under the "data" extra stands for the thumbnail the camera returns.
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);
        return takePhoto(home, new Intent().putExtra("data", thumbnail));
    }

    /**
     * The new-publication button must start an image-capture intent for a result. The test feeds
     * back the given result intent and waits for NewPublicationController to have its view.
     */
    private NewPublicationController takePhoto(HomeActivity home, Intent result) {
        timeline(home).getRootView().findViewById(R.id.btn_new_publication).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, result);
        waitFor("the new publication screen", () -> current(home) instanceof NewPublicationController && current(home).getView() != null);
        return (NewPublicationController) current(home);
    }

    @Test
    public void photoFromTheCameraIsPublishedAndShownOnTheTimeline() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        NewPublicationController screen = takePhoto(home);
        assertNotNull(((ImageView) screen.getView().findViewById(R.id.imgv_publication)).getDrawable());
        type(screen.getView(), R.id.edit_description, "Minha nova degustação");
        screen.getView().findViewById(R.id.btn_publish).performClick();

        waitFor("the timeline", () -> timeline(home) != null && timeline(home).getAdapter() != null);
        // Row 0 of the refreshed timeline is the new post, carrying the typed description.
        assertEquals("Minha nova degustação", ((TextView) item(timeline(home), 0).findViewById(R.id.tv_description)).getText().toString());
        // The Facebook box was left unchecked, so nothing is shared.
        assertTrue(ShareApi.SHARED.isEmpty());

        // Back after publishing leaves the one timeline in the container.
        home.onBackPressed();
        settle();
        // A single child in the container means going back did not leave a second timeline stacked
        // under the first.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void publishingWithoutAnImageFailsAndReturnsToTheTimeline() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        // A result intent without the "data" extra carries no image. Publishing then fails,
        // returns to the timeline, and must not leave the progress indicator showing.
        NewPublicationController screen = takePhoto(home, new Intent().putExtra("outro", 1));
        screen.getView().findViewById(R.id.btn_publish).performClick();
        waitFor("the timeline", () -> current(home) instanceof TimeLineController);
        settle();
        assertFalse(progressShowing());
    }

    @Test
    public void checkedFacebookBoxSharesThePublication() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        // A current Facebook token that expires one minute from now lets the share step run when
        // the box is checked.
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("id", "1"), Arrays.asList("email"), new Date(System.currentTimeMillis() + 60000)));
        NewPublicationController screen = takePhoto(home);
        type(screen.getView(), R.id.edit_description, "Para os amigos");
        screen.getView().findViewById(R.id.check_facebook).performClick();
        screen.getView().findViewById(R.id.btn_publish).performClick();

        waitFor("the share", () -> ShareApi.SHARED.size() == 1 && current(home) instanceof TimeLineController);
        // The shared photo's caption is the publication's description.
        assertEquals("Para os amigos", ShareApi.SHARED.get(0).getPhotos().get(0).getCaption());
    }

    @Test
    public void cancelReturnsToTheTimeline() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        takePhoto(home).getView().findViewById(R.id.btn_cancel_publish).performClick();
        waitFor("the timeline", () -> current(home) instanceof TimeLineController);
        // Cancelling creates no post. Read through the API as page 1 with 50 per page, the
        // timeline still has its 16 posts.
        assertEquals(16, Utils.createRetrofitInstance().getTimeLine(SessionManager.getInstance(app).getAuthToken(), "u-1", 1, 50).execute().body().getPost().size());
    }

    private RecyclerView openComments(HomeActivity home) {
        item(timeline(home), 2).findViewById(R.id.imgv_comment).performClick();
        waitFor("the comments", () -> current(home) instanceof CommentController && list(home).getAdapter() != null);
        return list(home);
    }

    @Test
    public void commentsPageAndASentCommentClosesTheScreen() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        String auth = SessionManager.getInstance(app).getAuthToken();
        // Eighteen comments are added to p-1 through the API before the screen opens. With the 2
        // already there that makes 20: page 1 shows 15, page 2 adds 5, and the comment sent later
        // makes 21.
        for (int i = 0; i < 18; i++) {
            JsonObject json = new JsonObject();
            json.addProperty("idPost", "p-1");
            json.addProperty("Text", "comentário " + i);
            Utils.createRetrofitInstance().commentPublication(auth, json).execute();
        }
        RecyclerView comments = openComments(home);
        assertEquals(15, comments.getAdapter().getItemCount());
        // Row 0 holds one of the comments that were already there, not one added by the loop.
        assertEquals("Parece ótima!", ((TextView) item(comments, 0).findViewById(R.id.tv_comment)).getText().toString());
        item(comments, 14);
        waitFor("page 2", () -> comments.getAdapter().getItemCount() == 20);

        type(current(home).getView(), R.id.edit_comment, "Muito boa");
        current(home).getView().findViewById(R.id.imgv_send).performClick();
        // A sent comment closes the comments screen back to the timeline and shows a success
        // dialog.
        waitFor("the screen to close", () -> current(home) instanceof TimeLineController);
        assertEquals("Comentário enviado com sucesso", dialogMessage());
        assertEquals(21, Utils.createRetrofitInstance().getCommentList(auth, "p-1", 1, 50).execute().body().getComment().size());
    }

    @Test
    public void emptyCommentShowsTheServersRefusal() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        openComments(home);
        // The comment field is left empty. The refusal message appears in a dialog and the
        // comments screen stays open.
        current(home).getView().findViewById(R.id.imgv_send).performClick();
        waitFor("the refusal", () -> "O comentário não pode ser vazio".equals(dialogMessage()));
        assertTrue(current(home) instanceof CommentController);
    }

    @Test
    public void myFeedGridLoadsPage2AndATileOpensTheDetail() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        open(home, R.id.menu_my_degustation, FeedUserController.class);
        RecyclerView grid = list(home);
        waitFor("the grid", () -> grid.getAdapter() != null);
        item(grid, 11);
        // Scrolling to index 11 brings in page 2, after which the grid holds 14 tiles.
        waitFor("page 2", () -> grid.getAdapter().getItemCount() == 14);

        View tile = item(grid, 0);
        View detail;
        ImageView star;
        // Before the post has loaded the star does nothing, and a report already goes out.
        synchronized (server) {
            tile.performClick();
            // opening(home) is checked because the detail may not yet be the current screen right
            // after the tap.
            assertTrue(opening(home) instanceof DetailPublicationController);
            detail = current(home).getView();
            star = detail.findViewById(R.id.imgv_favorite);
            star.performClick();
            detail.findViewById(R.id.imgv_denouncement).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        waitFor("the report", () -> server.reports.contains("p-2"));

        waitFor("the author", () -> "Ana Souza".equals(((TextView) detail.findViewById(R.id.tv_user_name)).getText().toString()));
        waitFor("see more", () -> detail.findViewById(R.id.see_more).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.see_more).performClick();
        assertEquals(50, ((TextView) detail.findViewById(R.id.tv_description)).getMaxLines());

        // The star ignored the click made before the post loaded, so it is still unselected.
        // Favouriting p-2 then raises its count to 2.
        assertFalse(star.isSelected());
        star.performClick();
        waitFor("favourite", star::isSelected);
        assertEquals("2", ((TextView) detail.findViewById(R.id.tv_favorites)).getText().toString());
        assertTrue(post("p-2").isFavorited());

        detail.findViewById(R.id.imgv_comment).performClick();
        waitFor("the comments", () -> current(home) instanceof CommentController);
        // Comments opened from the detail get the post id under the "IDPOST" argument.
        assertEquals("p-2", current(home).getArguments().getString("IDPOST"));
    }

    @Test
    public void leavingWhileARequestIsPendingIsSafe() throws Exception {
        HomeActivity home = home("ana@example.com", "segredo1");
        openComments(home);
        type(current(home).getView(), R.id.edit_comment, "Saindo");
        current(home).getView().findViewById(R.id.imgv_send).performClick();
        // The screen is left while the comment request is still pending. A count of 3 (the 2
        // existing plus "Saindo") shows the comment was still stored.
        leave(home);
        settle();
        assertEquals(3, Utils.createRetrofitInstance().getCommentList(SessionManager.getInstance(app).getAuthToken(), "p-1", 1, 50).execute().body().getComment().size());

        open(home, R.id.menu_my_degustation, FeedUserController.class);
        RecyclerView grid = list(home);
        waitFor("the grid", () -> grid.getAdapter() != null);
        item(grid, 0).performClick();
        assertTrue(opening(home) instanceof DetailPublicationController);
        leave(home);
        settle();
        // Leaving the detail before its data arrives must not show a dialog afterwards.
        assertNull(dialogMessage());
    }

    @Test
    public void favouritesGridLoadsPage2() throws Exception {
        // A second user, whose favourites span two pages. Tile 13 on page 2 opens p-4, passed to
        // the detail under "PUBLICATIONITEM".
        HomeActivity home = home("bruno@example.com", "segredo2");
        open(home, R.id.menu_favorites, FavoriteController.class);
        RecyclerView grid = list(home);
        waitFor("the grid", () -> grid.getAdapter() != null);
        item(grid, 11);
        waitFor("page 2", () -> grid.getAdapter().getItemCount() == 14);
        item(grid, 13).performClick();
        waitFor("the detail", () -> current(home) instanceof DetailPublicationController);
        assertEquals("p-4", ((br.com.lanratra.Model.PublicationItem) current(home).getArguments().getSerializable("PUBLICATIONITEM")).getIdPublic());
    }
}
