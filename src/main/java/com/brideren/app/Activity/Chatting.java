/*
 * Runs a one-to-one chat screen for a single request: it loads earlier messages over HTTP, then
 * sends and receives new ones over a Socket.IO connection. onCreate reads the chat partner, the
 * request id and the provider id from the launching intent, registers socket listeners, connects,
 * wires the input field and send button, and queues a Volley GET for the history. Every message,
 * whether loaded, sent or received, is appended to the shared mMessages list, which the inner
 * MessageAdapter renders with a layout chosen by each message's type. onConnect, onDisconnect,
 * onConnectError and the "message" listener post their work through runOnUiThread before touching
 * views or fields. onDestroy removes all socket listeners and disconnects.
 */
package com.brideren.app.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.brideren.app.Fragment.Message;
import com.brideren.app.Helper.SharedHelper;
import com.brideren.app.Helper.URLHelper;
import com.brideren.app.Helper.XuberApplication;
import com.brideren.app.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chatting extends AppCompatActivity {
    /**
     * Milliseconds of quiet input after which "stop typing" is sent; each text change restarts
     * this countdown.
     */
    private static final int TYPING_TIMER_LENGTH = 600;
    private RecyclerView.Adapter mAdapter;
    private EditText mInputMessageView;
    private RecyclerView mMessagesView;
    /**
     * The last trimmed text taken from the input by attendMsg; onNewMessage reads it later.
     */
    private String message;
    private ProgressBar progressBar;
    /**
     * True between a "typing" emit and its matching "stop typing", so "typing" goes out only once
     * per burst of keystrokes.
     */
    private boolean mTyping = false;
    private Handler mTypingHandler = new Handler();
    /**
     * Starts true, so the first connect skips the re-join block in onConnect; onDisconnect sets it
     * false so that a reconnect re-sends the ids.
     */
    private Boolean isConnected = true;
    /**
     * The raw JSON string of the chat partner, taken from the "proName" extra.
     */
    private String chatObj = "";
    private String mUserID = "";
    private String mProID = "";
    private String reqID = "";
    private String pro_name = "";
    private String user_image = "";
    private String provider_image = "";
    private String user_token = "";
    /**
     * MessageAdapter holds this same list reference, so items added here appear once the adapter
     * is notified.
     */
    private List<Message> mMessages = new ArrayList<>();
    private Socket mSocket;

    /**
     * Builds the socket when the activity object is created, before onCreate registers listeners
     * and connects. If the URL does not parse, the exception is printed and mSocket stays null.
     */
    public Chatting() {
        try {
            this.mSocket = IO.socket(URLHelper.socket_url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);
        // The listeners are registered before connect() so that the connect event cannot arrive
        // before its handler.
        this.mSocket.on("connect", this.onConnect);
        this.mSocket.on("disconnect", this.onDisconnect);
        this.mSocket.on("connect_error", this.onConnectError);
        this.mSocket.on("connect_timeout", this.onConnectError);
        // Incoming "send message" events go to onNewMessage, which only logs.
        this.mSocket.on("send message", this.onNewMessage);
        this.mSocket.connect();
        Intent intent = getIntent();
        if (intent != null) {
            // A missing or malformed extra is caught below. reqID and mProID are read inside the
            // same try, so they also stay at their defaults when the partner JSON fails to parse.
            this.chatObj = intent.getStringExtra("proName");
            try {
                JSONObject jsonObject = new JSONObject(this.chatObj);
                Log.i("object", "" + jsonObject);
                // With "first_name" "A" and "last_name" "B" this gives "A B"; absent fields become
                // empty strings and leave a bare space.
                this.pro_name = jsonObject.optString("first_name") + " " + jsonObject.optString("last_name");
                this.mUserID = jsonObject.optString("id");
                // user_image and provider_image are both read from the same "picture" field of the
                // partner object.
                this.user_image = jsonObject.optString("picture");
                this.reqID = intent.getStringExtra("req_id");
                this.mProID = intent.getStringExtra("provider_id");
                this.provider_image = jsonObject.optString("picture");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
        }
        this.user_token = SharedHelper.getKey(this, "token");
        Toolbar toolbar = findViewById(R.id.image_toolbar);
        toolbar.setNavigationIcon(R.drawable.left_arrow);
        // pro_name is still empty here if the extra could not be parsed.
        toolbar.setTitle(this.pro_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_color_white));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before leaving, so it does not stay open over the previous
                // screen.
                Chatting.hideSoftKeyboard(Chatting.this);
                Chatting.this.onBackPressed();
            }
        });
        this.progressBar = findViewById(R.id.progress_bar);
        this.progressBar.setVisibility(View.GONE);
        this.mInputMessageView = findViewById(R.id.msg_type);
        this.mInputMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Every action returns true, so the editor never handles one itself.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    Chatting.this.attendMsg();
                    return true;
                }
                return true;
            }
        });
        // The send button and the keyboard's send action both go through attendMsg.
        findViewById(R.id.msg_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chatting.this.attendMsg();
            }
        });
        // Server "message" events carry a JSONObject as their first argument; its "message" text
        // is shown as a received item with the provider image.
        this.mSocket.on("message", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                Chatting.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        Log.e("data", data.toString());
                        String msg = data.optString("message");
                        Chatting.this.receiveMessage(msg, Chatting.this.provider_image);
                    }
                });
            }
        });
        this.mAdapter = new MessageAdapter(this, this.mMessages);
        this.mMessagesView = findViewById(R.id.chat_list_view);
        this.mMessagesView.setLayoutManager(new LinearLayoutManager(this));
        this.mMessagesView.setAdapter(this.mAdapter);
        // The request id is appended straight to the path, and the empty JSON body is not used.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URLHelper.getChat + this.reqID, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject != null) {
                    // A missing or non-array "data" field returns here without touching the list.
                    JSONArray msgArray = jsonObject.optJSONArray("data");
                    if (msgArray == null) {
                        Log.e("msgArray", "isEmpty");
                        return;
                    }
                    for (int i = 0; i < msgArray.length(); i++) {
                        JSONObject msgObj = msgArray.optJSONObject(i);
                        // History items of type "up" become view type 0 with the user image, and
                        // items of type "pu" become view type 1 with the provider image. Any other
                        // type is skipped.
                        if (msgObj.optString("type").equalsIgnoreCase("up")) {
                            Chatting.this.mMessages.add(new Message.Builder(0).username(Chatting.this.user_image).message(msgObj.optString("message")).build());
                        } else if (msgObj.optString("type").equalsIgnoreCase("pu")) {
                            Chatting.this.mMessages.add(new Message.Builder(1).username(Chatting.this.provider_image).message(msgObj.optString("message")).build());
                        }
                    }
                    // One full refresh after the loop instead of an insert notice per item, then a
                    // jump to the newest message.
                    Chatting.this.mAdapter.notifyDataSetChanged();
                    Chatting.this.scrollToBottom();
                    return;
                }
                Log.d("onResponse: ", "chatting_error");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any network or HTTP error only shows a toast, and the list stays as it is.
                Toast.makeText(Chatting.this, R.string.error_connect, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The token is read at request time from SharedHelper under "access_token".
                headers.put("Authorization", "Bearer " + SharedHelper.getKey(Chatting.this, "access_token"));
                return headers;
            }
        };
        // The request goes on the application-wide Volley queue. If socket messages arrive before
        // its response, the history items are appended after them.
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
        this.mInputMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (String.valueOf(Chatting.this.mUserID) == null) {
                    return;
                }
                // No typing events are sent while the socket is disconnected.
                if (!Chatting.this.mSocket.connected()) {
                    return;
                }
                if (!Chatting.this.mTyping) {
                    Chatting.this.mTyping = true;
                    Chatting.this.mSocket.emit("typing");
                }
                // Each change cancels the pending timeout and schedules a new one, so "stop
                // typing" fires 600 ms after the last change. For example, changes at 0, 200 and
                // 500 ms send "typing" once and "stop typing" at about 1100 ms.
                Chatting.this.mTypingHandler.removeCallbacks(Chatting.this.onTypingTimeout);
                Chatting.this.mTypingHandler.postDelayed(Chatting.this.onTypingTimeout, TYPING_TIMER_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Does nothing when no view in the activity has focus, because there is then no window token
     * to pass.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Sends the trimmed input as a "pu" message over the socket and appends it locally as view
     * type 0 with the user image. Blank or whitespace-only input only refocuses the field and
     * sends nothing.
     */
    private void attendMsg() {
        this.message = this.mInputMessageView.getText().toString().trim();
        if (TextUtils.isEmpty(this.message)) {
            this.mInputMessageView.requestFocus();
            return;
        }
        // The field is cleared before the payload is built, so the text is gone even if building
        // the JSON throws.
        this.mInputMessageView.setText("");
        try {
            JSONObject jsonObjects = new JSONObject();
            jsonObjects.put("user_id", this.mUserID);
            jsonObjects.put("provider_id", this.mProID);
            jsonObjects.put("type", "pu");
            jsonObjects.put("request_id", this.reqID);
            jsonObjects.put("message", this.message);
            this.mSocket.emit("send message", jsonObjects);
            // The local item is added right after the emit, without waiting for any server reply.
            addMessage(this.message, this.user_image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after each connect. The first block re-sends the provider and request
     * ids and shows a toast only after a disconnect has cleared isConnected. The "update sender"
     * event then goes out on every connect, with myid set to "pu" plus the provider id, for
     * example "pu42" for id "42".
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Chatting.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!Chatting.this.isConnected) {
                        Chatting.this.mSocket.emit("myid", Chatting.this.mProID);
                        Chatting.this.mSocket.emit("request_id", Chatting.this.reqID);
                        Toast.makeText(Chatting.this, R.string.connect, Toast.LENGTH_LONG).show();
                        Chatting.this.isConnected = true;
                    }
                    if (Chatting.this.isConnected) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("myid", "pu" + Chatting.this.mProID);
                            jsonObject.put("request_id", Chatting.this.reqID);
                            Log.e("update_object", "" + jsonObject);
                            Chatting.this.mSocket.emit("update sender", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };
    /**
     * Handles both connect_error and connect_timeout, showing a toast through the application
     * context.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            Chatting.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Chatting.this.getApplicationContext(), R.string.error_connect, Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    /**
     * Clears isConnected so that the next onConnect re-sends the ids.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Chatting.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Chatting.this.isConnected = false;
                    Toast.makeText(Chatting.this.getApplicationContext(), R.string.disconnect, Toast.LENGTH_LONG).show();
                }
            });
        }
    };
    /**
     * Logs, for each incoming "send message" event, the "up" form of the last text sent from this
     * screen. It sends nothing back, as an answer would store that text again on every event.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject();
                data.put("user_id", Chatting.this.mUserID);
                data.put("provider_id", Chatting.this.mProID);
                data.put("type", "up");
                // Until attendMsg has run once, message is null, and put with a null value leaves
                // the "message" key out.
                data.put("message", Chatting.this.message);
                data.put("request_id", Chatting.this.reqID);
                Log.e("message", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Sends "stop typing" only when a "typing" was sent and has not yet been ended, then resets
     * the flag for the next burst.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (Chatting.this.mTyping) {
                Chatting.this.mTyping = false;
                Chatting.this.mSocket.emit("stop typing");
            }
        }
    };

    /**
     * Scrolls to the last index; with an empty list this passes -1.
     */
    private void scrollToBottom() {
        this.mMessagesView.scrollToPosition(this.mAdapter.getItemCount() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners go first, so no socket event reaches the closed screen.
        this.mSocket.off();
        this.mSocket.disconnect();
    }

    /**
     * Appends a view type 0 item and notifies only that insert, so existing rows are not rebound.
     */
    private void addMessage(String msg, String u_image) {
        this.mMessages.add(new Message.Builder(0).username(u_image).message(msg).build());
        this.mAdapter.notifyItemInserted(this.mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * Works like addMessage but uses view type 1; the socket "message" listener calls it.
     */
    private void receiveMessage(String msg, String u_image) {
        this.mMessages.add(new Message.Builder(1).username(u_image).message(msg).build());
        this.mAdapter.notifyItemInserted(this.mMessages.size() - 1);
        scrollToBottom();
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
        private List<Message> mMessages;

        public MessageAdapter(Context context, List<Message> messages) {
            this.mMessages = messages;
        }

        @Override
        public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 maps to the receive_message layout and type 1 to item_message. Any other type
            // leaves layout at -1 when it is passed to inflate.
            int layout = -1;
            switch (viewType) {
                case 0:
                    layout = R.layout.receive_message;
                    break;
                case 1:
                    layout = R.layout.item_message;
                    break;
            }
            View view = LayoutInflater.from(Chatting.this.getApplicationContext()).inflate(layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageAdapter.ViewHolder viewHolder, int position) {
            Message message = this.mMessages.get(position);
            viewHolder.setMessage(message.getMessage());
            // The username field of each Message holds an image URL here, as set by the builders
            // above, and it is loaded as the avatar.
            viewHolder.setUsername(message.getUsername());
        }

        @Override
        public int getItemCount() {
            return this.mMessages.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type passed to onCreateViewHolder comes from each Message's getType.
            return this.mMessages.get(position).getType();
        }

        /**
         * Either view may be absent from the inflated layout, so both setters check for null.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private CircularImageView mUserImage;
            private TextView mMessageView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.mUserImage = itemView.findViewById(R.id.user_image);
                this.mMessageView = itemView.findViewById(R.id.message);
            }

            public void setUsername(String username) {
                if (this.mUserImage != null) {
                    // Glide loads the URL center-cropped and shows ic_dummy_user if loading fails.
                    Glide.with(Chatting.this).load(username).error(R.drawable.ic_dummy_user).centerCrop().into(this.mUserImage);
                }
            }

            public void setMessage(String message) {
                if (this.mMessageView != null) {
                    this.mMessageView.setText(message);
                }
            }
        }
    }
}
