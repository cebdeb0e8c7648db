// Stand-in for com.sinch.android.rtc.SinchClient (Sinch SDK), with the calls carried inside the
// process: callUser(id) reaches the started client of that user id in the same application, whose
// CallClientListeners get onIncomingCall. A call to a user with no started client rings on and is
// handed to that user's client when it starts, unless it has ended by then. answer() establishes
// both ends and hangup() ends both. Every callback is posted to the main Looper, as the real client
// delivers them. No audio is carried.
package com.sinch.android.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SinchClient {

    /** The last started client of each user id. */
    private static final Map<String, SinchClient> startedClients = new HashMap<>();
    /** The calls still ringing for each user id whose client had not started when they were placed. */
    private static final Map<String, List<InProcessCall>> heldCalls = new HashMap<>();

    private final Context applicationContext;
    private final String userId;
    private final List<CallClientListener> callClientListeners = new ArrayList<>();
    private final CallClient callClient = new InProcessCallClient();
    private boolean supportManagedPush;
    private boolean supportCalling;

    SinchClient(Context context, String userId) {
        this.applicationContext = context.getApplicationContext();
        this.userId = userId;
    }

    /** Without managed push, a call that reaches nobody asks the caller to send the push itself. */
    public void setSupportManagedPush(boolean supportManagedPush) {
        this.supportManagedPush = supportManagedPush;
    }

    /** Only a client that supports calling can be reached by callUser. */
    public void setSupportCalling(boolean supportCalling) {
        this.supportCalling = supportCalling;
    }

    /** The process itself carries the calls, so the connection is always there. */
    public void startListeningOnActiveConnection() {
    }

    public void stopListeningOnActiveConnection() {
    }

    /** A terminated client is no longer reached: calls to its user wait for the next one to start. */
    public void terminate() {
        if (startedClients.get(userId) == this) {
            startedClients.remove(userId);
        }
    }

    public void start() {
        startedClients.put(userId, this);
        List<InProcessCall> held = heldCalls.remove(userId);
        for (InProcessCall incoming : held == null ? new ArrayList<InProcessCall>() : held) {
            if (!incoming.ended && incoming.applicationContext == applicationContext && supportCalling) {
                ring(incoming);
            }
        }
    }

    public CallClient getCallClient() {
        return callClient;
    }

    /** Tells this client's listeners of the incoming call. */
    private void ring(final InProcessCall incoming) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (CallClientListener listener : new ArrayList<>(callClientListeners)) {
                    listener.onIncomingCall(callClient, incoming);
                }
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private class InProcessCallClient implements CallClient {

        @Override
        public void addCallClientListener(CallClientListener listener) {
            callClientListeners.add(listener);
        }

        @Override
        public void removeCallClientListener(CallClientListener listener) {
            callClientListeners.remove(listener);
        }

        /**
         * A client started by another application object (another process on a device) is out of
         * reach.
         */
        @Override
        public Call callUser(String remoteUserId) {
            InProcessCall outgoing = new InProcessCall(false, applicationContext);
            InProcessCall incoming = new InProcessCall(true, applicationContext);
            outgoing.peer = incoming;
            incoming.peer = outgoing;
            SinchClient callee = startedClients.get(remoteUserId);
            if (callee != null && callee.applicationContext == applicationContext && callee.supportCalling) {
                callee.ring(incoming);
            } else {
                if (!heldCalls.containsKey(remoteUserId)) {
                    heldCalls.put(remoteUserId, new ArrayList<InProcessCall>());
                }
                heldCalls.get(remoteUserId).add(incoming);
                if (!supportManagedPush) {
                    outgoing.post(InProcessCall.SHOULD_SEND_PUSH);
                }
            }
            outgoing.post(InProcessCall.PROGRESSING);
            return outgoing;
        }
    }

    private static class InProcessCall implements Call {

        static final int PROGRESSING = 0;
        static final int ESTABLISHED = 1;
        static final int ENDED = 2;
        static final int SHOULD_SEND_PUSH = 3;

        private final boolean incoming;
        /** The application object of the caller, whose process carries the call. */
        private final Context applicationContext;
        private final List<CallListener> listeners = new ArrayList<>();
        private InProcessCall peer;
        private boolean established;
        private boolean ended;

        InProcessCall(boolean incoming, Context applicationContext) {
            this.incoming = incoming;
            this.applicationContext = applicationContext;
        }

        @Override
        public void addCallListener(CallListener listener) {
            listeners.add(listener);
        }

        /** Only an incoming call that still rings can be answered. */
        @Override
        public void answer() {
            if (!incoming || established || ended) {
                return;
            }
            established = true;
            peer.established = true;
            post(ESTABLISHED);
            peer.post(ESTABLISHED);
        }

        @Override
        public void hangup() {
            if (ended) {
                return;
            }
            ended = true;
            post(ENDED);
            peer.ended = true;
            peer.post(ENDED);
        }

        @Override
        public CallDetails getDetails() {
            return new CallDetails() {
                /** A call inside the process cannot fail, so it ends without an error. */
                @Override
                public SinchError getError() {
                    return null;
                }
            };
        }

        /** The listeners added by the time the callback runs are the ones told. */
        void post(final int event) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (CallListener listener : new ArrayList<>(listeners)) {
                        if (event == PROGRESSING) {
                            listener.onCallProgressing(InProcessCall.this);
                        } else if (event == ESTABLISHED) {
                            listener.onCallEstablished(InProcessCall.this);
                        } else if (event == ENDED) {
                            listener.onCallEnded(InProcessCall.this);
                        } else {
                            listener.onShouldSendPushNotification(InProcessCall.this,
                                    Collections.<PushPair>emptyList());
                        }
                    }
                }
            });
        }
    }
}
