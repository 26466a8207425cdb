/*
 * Tests the chat screen end to end. Each test opens Chatting with an intent that names the
 * request, the provider and a JSON profile, then drives its views. Results are read from the
 * views, the log, toasts, and the events the party socket records in received. Every socket a test
 * opens goes into sockets, so closeSockets can detach and disconnect it afterwards. await steps
 * the main looper and sleeps until a condition holds.
 */
package com.brideren.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.brideren.app.Helper.URLHelper;
import com.brideren.app.Helper.XuberApplication;
import com.brideren.app.R;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each job of the chat screen as the app joins it: Robolectric opens Chatting through the
 * manifest and XuberApplication, against the chat server stand-in (stubs/chat-server.js), which
 * must be listening where URLHelper points. A second socket.io client in the request's room plays
 * the other party.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingTest {
    /**
     * The absolute path of a real drawable serves as the profile picture, so image loading finds
     * an actual file. The relative path resolves against the working directory.
     */
    private static final String PICTURE = new File("src/main/res/drawable/left_arrow.png").getAbsolutePath();
    /**
     * JUnit makes a new instance for each test, so each test gets its own room and its own stored
     * history.
     */
    private final String req = "r" + System.nanoTime();
    /**
     * Filled by party's listeners on socket.io threads and drained on the test thread, hence a
     * blocking queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<Socket> sockets = new ArrayList<>();

    /** IO.socket hands every screen of the run the same socket, so the screen's listeners go too. */
    @After
    public void closeSockets() {
        // off() removes all listeners before the disconnect, so a late event cannot reach a
        // finished test's screen.
        for (Socket socket : sockets) {
            socket.off();
            socket.disconnect();
        }
    }

    @Test
    public void opensWithNameTitleBackIconAndHiddenProgress() throws Exception {
        Chatting chatting = open(proName(PICTURE));
        Toolbar toolbar = chatting.findViewById(R.id.image_toolbar);
        // The title is first_name and last_name from the profile JSON, joined by a space.
        assertEquals("Ann Lee", toolbar.getTitle());
        assertEquals(R.drawable.left_arrow, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(View.GONE, chatting.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void missingOrBadProNameLeavesTitleBlank() throws Exception {
        // Both a null extra and unparsable text must give an empty title instead of a crash.
        assertEquals("", ((Toolbar) open(null).findViewById(R.id.image_toolbar)).getTitle());
        assertEquals("", ((Toolbar) open("not json").findViewById(R.id.image_toolbar)).getTitle());
    }

    @Test
    public void loadsStoredHistoryWithTokenSkipsOtherTypesAndEndsAtTheLast() throws Exception {
        Socket party = party();
        for (int i = 0; i < 15; i++) {
            // i = 0 sends type up (row type 0), i = 1 sends xx, which must be skipped, and the
            // rest send pu (row type 1). So 15 emits become 14 rows, with m14 at index 13.
            String type = i == 0 ? "up" : i == 1 ? "xx" : "pu";
            party.emit("send message", new JSONObject().put("type", type).put("message", "m" + i).put("request_id", req));
        }
        // History is read over HTTP, so this waits until the server has stored all fifteen
        // messages.
        await(() -> stored().contains("m14"));
        // commit rather than apply, so the token is written before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("access_token", "tok").commit();
        List<Request<?>> queued = new ArrayList<>();
        RequestQueue queue = XuberApplication.getInstance().getRequestQueue();
        // Records every queued request, so its URL and headers can be checked afterwards.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.add(request);
            }
        });
        // Stopping the queue holds the history request until the observer below is registered, so
        // the change notification cannot be missed.
        queue.stop();
        RecyclerView list = open(proName(PICTURE)).findViewById(R.id.chat_list_view);
        boolean[] told = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        queue.start();
        await(() -> list.getChildCount() > 0);
        assertTrue(told[0]);
        assertEquals(URLHelper.getChat + req, queued.get(0).getUrl());
        // The token from preferences goes out as a Bearer header.
        assertEquals("Bearer tok", queued.get(0).getHeaders().get("Authorization"));
        assertEquals("XMLHttpRequest", queued.get(0).getHeaders().get("X-Requested-With"));
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(1));
        // Position 13 is the last of 14 rows, so the list must have scrolled to the end.
        assertEquals(13, ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        assertEquals("m14", text(list, 13));
    }

    @Test
    public void sendsTrimmedTextByButtonAndKeyboardSendAndShowsItAtTheBottom() throws Exception {
        // The party joins the room first; otherwise the screen's events would never reach
        // received.
        party();
        Chatting chatting = openConnected(proName(PICTURE), 1);
        RecyclerView list = send(chatting, "  hi  ");
        // The surrounding spaces are trimmed. user_id is the id from the profile, provider_id is
        // the intent extra, and type is pu.
        assertEquals("{\"user_id\":\"7\",\"provider_id\":\"42\",\"type\":\"pu\",\"request_id\":\"" + req + "\",\"message\":\"hi\"}", next("send message"));
        EditText field = chatting.findViewById(R.id.msg_type);
        assertEquals("", field.getText().toString());
        field.setText("yo");
        // The keyboard's send action must behave like the send button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(next("send message").endsWith("\"message\":\"yo\"}"));
        // Both sent messages appear in order as rows of type 0.
        await(() -> list.getChildCount() == 2);
        assertEquals(0, list.getAdapter().getItemViewType(1));
        assertEquals("yo", text(list, 1));
    }

    @Test
    public void blankInputSendsNothingAndKeepsFocus() throws Exception {
        party();
        Chatting chatting = openConnected(proName(PICTURE), 1);
        // Blank text adds no row.
        assertEquals(0, send(chatting, "   ").getAdapter().getItemCount());
        assertTrue(chatting.findViewById(R.id.msg_type).hasFocus());
        // The edit still produces one typing event. Nothing else arrives within half a second, so
        // no send message goes out.
        assertEquals("typing", received.poll(5, TimeUnit.SECONDS));
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void showsLiveMessageOfTheOtherPartyAtTheBottom() throws Exception {
        Socket party = party();
        RecyclerView list = openConnected(proName(PICTURE), 1).findViewById(R.id.chat_list_view);
        // The server relays this to the room, and the screen must show it as a type 1 row.
        party.emit("message", new JSONObject().put("message", "hello"));
        await(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertEquals("hello", text(list, 0));
    }

    @Test
    public void sendsTypingOnceAndStopTyping600msAfterTheLastEdit() throws Exception {
        party();
        EditText field = openConnected(proName(PICTURE), 1).findViewById(R.id.msg_type);
        field.setText("a");
        assertEquals("typing", received.poll(5, TimeUnit.SECONDS));
        // Timeline: typing is sent at 0 ms. The edit at 400 ms restarts the 600 ms delay, so
        // nothing arrives by 999 ms and stop typing follows at 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        field.setText("ab");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(599));
        // The looper clock stands still during this real-time poll, so the delay cannot expire
        // meanwhile.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("stop typing", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void announcesItselfOnConnectAndAgainAfterConnectionLoss() throws Exception {
        party();
        Chatting chatting = openConnected(proName(PICTURE), 1);
        // The screen logs its connect announcement under this tag. myid is pu followed by the
        // provider extra.
        assertEquals("{\"myid\":\"pu42\",\"request_id\":\"" + req + "\"}", ShadowLog.getLogsForTag("update_object").get(0).msg);
        Socket socket = (Socket) socketField().get(chatting);
        // Dropping the screen's socket by hand must raise the Disconnected toast.
        socket.disconnect();
        await(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        EditText field = chatting.findViewById(R.id.msg_type);
        // This edit happens while disconnected. After the reconnect and the second announcement,
        // the next edit must still deliver typing to the party.
        field.setText("a");
        socket.connect();
        await(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
        awaitConnected(2);
        field.setText("ab");
        assertEquals("typing", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectionErrorShowsToast() throws Exception {
        ActivityController<Chatting> controller = build(proName(PICTURE));
        // Nothing listens on port 1, so the connection attempt fails.
        Socket socket = IO.socket("http://localhost:1");
        sockets.add(socket);
        // Swapped in between build and setup; the test relies on the screen keeping a socket that
        // is already set when it is created.
        socketField().set(controller.get(), socket);
        controller.setup();
        await(() -> "Could not connect".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendsNothingBackForAnIncomingSendMessage() throws Exception {
        Socket party = party();
        send(openConnected(proName(PICTURE), 1), "first");
        // Drains the screen's own send, so only later events count.
        next("send message");
        party.emit("send message", new JSONObject().put("type", "pu").put("message", "q").put("request_id", req));
        // An incoming send message must draw no reply within a second.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void leavingTheScreenClosesItsConnectionAndReopeningConnectsAgain() throws Exception {
        ActivityController<Chatting> controller = build(proName(PICTURE)).setup();
        Socket socket = (Socket) socketField().get(controller.get());
        sockets.add(socket);
        awaitConnected(1);
        // Destroying the screen must disconnect its socket and remove its listeners.
        controller.pause().stop().destroy();
        await(() -> !socket.connected());
        assertFalse(socket.hasListeners("message"));
        // Log entries accumulate over the test, so the reopened screen's announcement is the
        // second one.
        openConnected(proName(PICTURE), 2);
    }

    @Test
    public void backIconHidesKeyboardAndClosesScreen() throws Exception {
        Chatting chatting = open(proName(PICTURE));
        EditText field = chatting.findViewById(R.id.msg_type);
        field.requestFocus();
        shadowOf(chatting).setCurrentFocus(field);
        InputMethodManager keyboard = (InputMethodManager) chatting.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        Toolbar toolbar = chatting.findViewById(R.id.image_toolbar);
        // The navigation icon is found by type among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(chatting.isFinishing());
    }

    @Test
    public void rowsShowTheirTextAndPictureOrTheDummyWhenItCannotLoad() throws Exception {
        RecyclerView loaded = send(open(proName(PICTURE)), "pic");
        RecyclerView broken = send(open(proName("/missing.png")), "none");
        await(() -> image(loaded) != null && image(broken) != null);
        assertEquals("pic", text(loaded, 0));
        // A readable file gives a loaded image, while a missing path falls back to ic_dummy_user.
        assertNotEquals(R.drawable.ic_dummy_user, shadowOf(image(loaded)).getCreatedFromResId());
        assertEquals(R.drawable.ic_dummy_user, shadowOf(image(broken)).getCreatedFromResId());
    }

    private static String proName(String picture) {
        // The picture is inserted into the JSON text as given, and the profile id is 7.
        return "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"id\":\"7\",\"picture\":\"" + picture + "\"}";
    }

    private ActivityController<Chatting> build(String proName) {
        // The extras carry the profile, this test's req as req_id, and provider 42. The screen is
        // only built here, not created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chatting.class)
                .putExtra("proName", proName).putExtra("req_id", req).putExtra("provider_id", "42");
        return Robolectric.buildActivity(Chatting.class, intent);
    }

    private Chatting open(String proName) throws Exception {
        // setup takes the screen through creation until it is resumed and visible.
        Chatting chatting = build(proName).setup().get();
        sockets.add((Socket) socketField().get(chatting));
        return chatting;
    }

    /** The screen's private socket, which the tests drop, restore or replace. */
    private static Field socketField() throws NoSuchFieldException {
        Field field = Chatting.class.getDeclaredField("mSocket");
        // Needed because the field is private.
        field.setAccessible(true);
        return field;
    }

    /** Opens the screen and waits until it has announced itself to the server. */
    private Chatting openConnected(String proName, int connects) throws Exception {
        Chatting chatting = open(proName);
        awaitConnected(connects);
        return chatting;
    }

    private void awaitConnected(int connects) throws Exception {
        // The log keeps every announcement made during the test, so callers pass the total
        // expected so far. The sleep gives the server time to handle the announcement.
        await(() -> ShadowLog.getLogsForTag("update_object").size() == connects);
        Thread.sleep(300);
    }

    /** The other party: a socket in the request's room that records the events reaching it. */
    private Socket party() throws Exception {
        IO.Options options = new IO.Options();
        // Gives the party its own connection instead of the one IO.socket shares with the screen.
        options.forceNew = true;
        Socket party = IO.socket(URLHelper.socket_url, options);
        sockets.add(party);
        for (String event : new String[]{"send message", "message", "typing", "stop typing"}) {
            // Each item is the event name, then a space and the JSON when the first argument is a
            // JSONObject. For example: typing, or message {"message":"hello"}.
            party.on(event, args -> received.add(args.length > 0 && args[0] instanceof JSONObject ? event + " " + args[0] : event));
        }
        party.connect();
        await(party::connected);
        // Joins the request's room as up7. The sleep lets the server handle the join before events
        // flow.
        party.emit("update sender", new JSONObject().put("myid", "up7").put("request_id", req));
        Thread.sleep(300);
        return party;
    }

    /** The data of the next event of that name that reaches the other party. */
    private String next(String event) throws InterruptedException {
        // Skips other events and bare names such as typing. Each poll waits up to five seconds,
        // and an empty poll ends the search.
        for (String item = received.poll(5, TimeUnit.SECONDS); item != null; item = received.poll(5, TimeUnit.SECONDS)) {
            if (item.startsWith(event + " {")) {
                // For "send message {...}" this returns the "{...}" part.
                return item.substring(event.length() + 1);
            }
        }
        throw new AssertionError("no " + event);
    }

    private String stored() {
        // The \A delimiter makes next() return the whole response body as one token. Any read
        // failure becomes a test failure.
        try (Scanner scanner = new Scanner(new URL(URLHelper.getChat + req).openStream()).useDelimiter("\\A")) {
            return scanner.next();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView send(Chatting chatting, String text) {
        ((EditText) chatting.findViewById(R.id.msg_type)).setText(text);
        // Send runs through the real button click.
        chatting.findViewById(R.id.msg_send).performClick();
        return chatting.findViewById(R.id.chat_list_view);
    }

    private static String text(RecyclerView list, int position) {
        // Only rows currently laid out have a view holder.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message)).getText().toString();
    }

    private static Drawable image(RecyclerView list) {
        // Returns null while the first row is not laid out, so await simply tries again.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? null : ((ImageView) row.itemView.findViewById(R.id.user_image)).getDrawable();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms sleep, about five seconds plus looper time. Each round runs
        // pending main-thread tasks, so posted UI work takes place.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }
}
