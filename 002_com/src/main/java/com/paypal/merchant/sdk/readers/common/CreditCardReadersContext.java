/*
 * Tracks which card reader is attached and relays reader and card events to a CreditCardReaders
 * owner through a statemap state machine. Callers fire the public event methods, and each one
 * records the event name and dispatches to the current state, a shared singleton from ReaderMap. A
 * state either moves to another state, running the old Exit, the transition actions and then the
 * new Entry, or it keeps its state and only calls owner callbacks. Events that a state does not
 * handle fall back to ReaderMap_Default. Handlers read the owner's mCurrentDeviceType and
 * mWaitingForAuthorization, so the owner has to set these before firing the related event.
 */
package com.paypal.merchant.sdk.readers.common;

import com.paypal.merchant.sdk.internal.CardReaderObserver;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * FSM Context class contains all of the methods which will trigger internal transitions in the FSM
 */
public class CreditCardReadersContext extends FSMContext {

    /**
     * The owner CreditCardReaders object, assigned through the constructor or setOwner(CreditCardReaders).
     * The states trigger Actions on it (calling fsm<ActionName>):
     *      . fsmOnDeviceDetected()     -> tells the owner that a Detected state was entered
     *      . fsmOnDeviceDisconnected() -> tells the owner that a Detected state was left
     *      . fsmOnSyviviaRemoved()
     * The public event methods of this class (didDetectReaderDevice(), etc.) trigger the transitions in the FSM.
     */
    private transient CreditCardReaders _owner;
    /**
     * Starts in ReaderMap.Start and does not check the owner for null, unlike setOwner. Start has
     * no Entry action of its own, so a later enterStartState does nothing for a context built this
     * way.
     */
    public CreditCardReadersContext(CreditCardReaders owner) {
        super(ReaderMap.Start);

        _owner = owner;
    }

    /**
     * Lets the machine begin in any state, for example RoamDetected. The state's Entry action does
     * not run here. Calling enterStartState afterwards runs it, which for RoamDetected calls
     * fsmOnDeviceDetected on the owner.
     */
    public CreditCardReadersContext(
            CreditCardReaders owner, 
            CreditCardReadersState initState) {
        super(initState);
        _owner = owner;
    }

    /**
     * Runs only the Entry action of whatever state the context currently holds, with no Exit or
     * transition action. Calling it twice runs Entry twice.
     */
    @Override
    public void enterStartState() {
        getState().Entry(this);
        return;
    }

    /**
     * Each public event method stores the event name in _transition so that handlers and the error
     * text in Default can read it through getTransition(), dispatches to the current state, and
     * then resets the name to an empty string. None of the shown states overrides
     * didCancelCardRequest, so every state uses the ReaderMap_Default handling and keeps its
     * state.
     */
    public void didCancelCardRequest() {
        _transition = "didCancelCardRequest";
        getState().didCancelCardRequest((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    /**
     * Whether the owner hears about the swipe depends on its mWaitingForAuthorization flag, not on
     * which state is current. The state never changes on this event.
     */
    public void didCompleteCardSwipe() {
        _transition = "didCompleteCardSwipe";
        getState().didCompleteCardSwipe((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    /**
     * Start, NoReader and VerifySyviviaDetected use the ReaderMap_Default handler, which calls
     * fsmDeviceError. RoamDetected, SyviviaDetected and MiuraDetected only log the error.
     */
    public void didDetectDeviceError() {
        _transition = "didDetectDeviceError";
        getState().didDetectDeviceError((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    /**
     * The result depends on the owner's mCurrentDeviceType at the moment of the call. In
     * RoamDetected, SyviviaDetected and MiuraDetected this event is not overridden, so it is
     * logged and ignored.
     */
    public void didDetectReaderDevice() {
        _transition = "didDetectReaderDevice";
        getState().didDetectReaderDevice((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    /**
     * Every shown state handles this event and didLoseConnection the same way, ending in NoReader.
     * Only the log text differs between the two events.
     */
    public void didDisconnectReaderDevice() {
        _transition = "didDisconnectReaderDevice";
        getState().didDisconnectReaderDevice((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    public void didFailCardSwipe() {
        _transition = "didFailCardSwipe";
        getState().didFailCardSwipe((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    /**
     * No shown state overrides this event, so it always goes to the ReaderMap_Default handler and
     * never changes the state.
     */
    public void didGetCardRequest() {
        _transition = "didGetCardRequest";
        getState().didGetCardRequest((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    public void didLoseConnection() {
        _transition = "didLoseConnection";
        getState().didLoseConnection((CreditCardReadersContext) this);
        _transition = "";
        return;
    }

    /**
     * Throws StateUndefinedException when no state is set. That is the case while a transition's
     * actions run, between clearState and setState, so an owner callback that fires another event
     * at that moment fails here.
     */
    public CreditCardReadersState getState() throws StateUndefinedException {
        if (_state == null)
            throw(
                new StateUndefinedException());
        return((CreditCardReadersState) _state);
    }

    /**
     * Every state handler reaches the owner callbacks through this method. If the context was
     * built with a null owner, the first owner call in a handler throws NullPointerException.
     */
    protected CreditCardReaders getOwner() {
        return((CreditCardReaders) _owner);
    }
    /*
     * use this method to assign the CreditCardReaders to this FSM
     */
    public void setOwner(CreditCardReaders owner) {
        // A null owner is rejected and the previous owner stays in place. Because _owner is
        // transient, default Java serialization skips it, and this method can attach an owner
        // again after deserialization.
        if (owner == null) {
            throw(
                new NullPointerException("null owner"));
        } else {
            _owner = owner;
        }
        return;
    }

    /**
     * Base of all states. Entry and Exit do nothing, and every event falls to Default, which
     * throws TransitionUndefinedException. ReaderMap_Default overrides Default, so for the states
     * that extend it an unhandled event is logged instead of thrown.
     */
    public abstract static class CreditCardReadersState
            extends State {
        protected CreditCardReadersState(
                String name,
                int id) {
            super(name, id);
            return;
        }

        protected void Entry(CreditCardReadersContext context) {
            return;
        }

        protected void Exit(CreditCardReadersContext context) {
            return;
        }

        protected void didCancelCardRequest(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didCompleteCardSwipe(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didDetectDeviceError(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didDetectReaderDevice(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didFailCardSwipe(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didGetCardRequest(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void didLoseConnection(CreditCardReadersContext context) {
            Default(context);
            return;
        }

        protected void Default(CreditCardReadersContext context) {
            // For a state named ReaderMap.X receiving didGetCardRequest, the message reads "State:
            // ReaderMap.X, Transition: didGetCardRequest", because _transition is set before
            // dispatch.
            throw(
                new TransitionUndefinedException("State: " + context.getState().getName() + ", Transition: " + context.getTransition()));
        }
    }

    /**
     * Holds one shared instance of each state. Transitions assign these references, so a state
     * carries no per-context data and one instance can serve every context. Ids 0 to 5 number the
     * six concrete states, and the default behaviour gets -1.
     */
    abstract static class ReaderMap {
        public static final ReaderMap_Start Start =
            new ReaderMap_Start("ReaderMap.Start", 0);
        public static final ReaderMap_NoReader NoReader =
            new ReaderMap_NoReader("ReaderMap.NoReader", 1);
        public static final ReaderMap_RoamDetected RoamDetected =
            new ReaderMap_RoamDetected("ReaderMap.RoamDetected", 2);
        public static final ReaderMap_VerifySyviviaDetected VerifySyviviaDetected =
            new ReaderMap_VerifySyviviaDetected("ReaderMap.VerifySyviviaDetected", 3);
        public static final ReaderMap_SyviviaDetected SyviviaDetected =
            new ReaderMap_SyviviaDetected("ReaderMap.SyviviaDetected", 4);
        public static final ReaderMap_MiuraDetected MiuraDetected =
            new ReaderMap_MiuraDetected("ReaderMap.MiuraDetected", 5);

        private static final ReaderMap_Default Default =
            new ReaderMap_Default("ReaderMap.Default", -1);
    }

    /**
     * Behaviour shared by every concrete state. An event that keeps the state saves it, clears it,
     * runs the owner callbacks and restores it in a finally block, so the old state comes back
     * even when a callback throws. An event that changes state runs the old Exit before clearing
     * and the new Entry after setState, also inside finally.
     */
    protected static class ReaderMap_Default
            extends CreditCardReadersState {
        protected ReaderMap_Default(String name, int id) {
            super(name, id);
        }

        /**
         * Calls fsmWaitingForAuthorization with 1, and the cancel handler below passes 0. The
         * swipe handlers separately read the owner's mWaitingForAuthorization field.
         */
        protected void didGetCardRequest(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            // The state is cleared before the actions run, so during the callbacks the context
            // holds no state. The saved endState is restored afterwards.
            context.clearState();
            try {
                ctxt.FSMTracker("didGetCardRequest - <no state change>");
                ctxt.fsmWaitingForAuthorization(1);
            } finally {
                context.setState(endState);
            }
            return;
        }

        protected void didCancelCardRequest(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            context.clearState();
            try {
                ctxt.FSMTracker("didCancelCardRequest - <no state change>");
                ctxt.fsmWaitingForAuthorization(0);
            } finally {
                context.setState(endState);
            }
            return;
        }

        /**
         * Reports the error to the owner and keeps the state. RoamDetected, SyviviaDetected and
         * MiuraDetected replace this with a log entry only.
         */
        protected void didDetectDeviceError(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            context.clearState();
            try {
                ctxt.FSMTracker("didDetectDeviceError - <no state change>");
                ctxt.fsmDeviceError();
            } finally {
                context.setState(endState);
            }
            return;
        }

        /**
         * Of the shown states, only NoReader uses this handler. The order is Exit of the current
         * state, then fsmOnDeviceDisconnected, the log line, and finally NoReader's Entry, which
         * does nothing. A repeated disconnect while already in NoReader therefore still calls
         * fsmOnDeviceDisconnected.
         */
        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            // Exit has to run before clearState because it is reached through getState(), which
            // throws once no state is set. For the same reason Entry runs only after setState.
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.fsmOnDeviceDisconnected();
                ctxt.FSMTracker("didDisconnectReaderDevice - <current state>->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        /**
         * Uses the same sequence as didDisconnectReaderDevice, and of the shown states only
         * NoReader relies on it.
         */
        protected void didLoseConnection(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.fsmOnDeviceDisconnected();
                ctxt.FSMTracker("didLoseConnection - <current state>->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        /**
         * mWaitingForAuthorization only decides whether fsmOnSwipeSucceeded is called. With the
         * flag false the swipe is logged, and both branches restore the same state.
         */
        protected void didCompleteCardSwipe(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            // waiting for authorization
            if (ctxt.mWaitingForAuthorization)
            {
                CreditCardReadersState endState = (CreditCardReadersState) context.getState();
                context.clearState();
                try {
                    ctxt.FSMTracker("didCompleteCardSwipe - <no state change>");
                    ctxt.fsmOnSwipeSucceeded();
                } finally {
                    context.setState(endState);
                }
            }
            // not waiting for authorization
            else
            {
                CreditCardReadersState endState = (CreditCardReadersState) context.getState();
                context.clearState();
                try {
                    ctxt.FSMTracker("didCompleteCardSwipe, but not waiting for a card - <no state change>");
                } finally {
                    context.setState(endState);
                }
            }
            return;
        }

        /**
         * Mirrors didCompleteCardSwipe. When the owner's flag is true, fsmOnSwipeFailed is called.
         * Otherwise only the same log text is written, and the state is kept either way.
         */
        protected void didFailCardSwipe(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            // waiting for authorization
            if (ctxt.mWaitingForAuthorization)
            {
                CreditCardReadersState endState = (CreditCardReadersState) context.getState();
                context.clearState();
                try {
                    ctxt.FSMTracker("didFailCardSwipe - <no state change>");
                    ctxt.fsmOnSwipeFailed();
                } finally {
                    context.setState(endState);
                }
            }
            // not waiting for authorization
            else
            {
                CreditCardReadersState endState = (CreditCardReadersState) context.getState();
                context.clearState();
                try {
                    ctxt.FSMTracker("didFailCardSwipe - <no state change>");
                } finally {
                    context.setState(endState);
                }
            }
            return;
        }

        /**
         * Reached through the base class for events this class does not handle, which is only
         * didDetectReaderDevice. It is also reached from the else branches of the detection
         * handlers when the device type matches none of the types they test.
         */
        protected void Default(CreditCardReadersContext context) {
            // Unhandled events are logged and ignored; the state stays the same.
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            context.clearState();
            try {
                ctxt.FSMTracker("Default - Ignoring this Event!");
            } finally {
                context.setState(endState);
            }
            return;
        }
    }

    /**
     * Initial state. Detection picks the next state from the device type. A disconnect or lost
     * connection goes to NoReader without calling fsmOnDeviceDisconnected, unlike the inherited
     * handler that NoReader uses.
     */
    private static final class ReaderMap_Start
            extends ReaderMap_Default {
        private ReaderMap_Start(String name, int id) {
            super(name, id);
        }

        /**
         * The state is chosen from the owner's mCurrentDeviceType, which must be set before this
         * event is fired. A Syvivia device goes first to VerifySyviviaDetected, not straight to
         * SyviviaDetected.
         */
        protected void didDetectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            // Example: with mCurrentDeviceType set to MiuraEMVReader the third branch runs,
            // Start's empty Exit is called, and MiuraDetected's Entry calls fsmOnDeviceDetected on
            // the owner.
            if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.RoamPayReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - Start->Roam");
                } finally {
                    context.setState(ReaderMap.RoamDetected);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.SyviviaReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - Start->VerifySyviviaDetected");
                } finally {
                    context.setState(ReaderMap.VerifySyviviaDetected);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.MiuraEMVReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - Start->MiuraDetected");
                } finally {
                    context.setState(ReaderMap.MiuraDetected);
                    context.getState().Entry(context);
                }
            }
            else
            {
                // Any other device type, including null, reaches Default through the base class,
                // which logs the event and stays in Start.
                super.didDetectReaderDevice(context);
            }
            return;
        }

        /**
         * Start has no Exit action, so only the log line runs before NoReader is entered.
         */
        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didDisconnectReaderDevice - Start->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        protected void didLoseConnection(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didLoseConnection - Start->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }
    }

    /**
     * Reached after any disconnect or lost connection. Its detection branches match Start's. Every
     * other event uses ReaderMap_Default, so a disconnect here still calls fsmOnDeviceDisconnected
     * and leads back to NoReader.
     */
    private static final class ReaderMap_NoReader
            extends ReaderMap_Default {
        private ReaderMap_NoReader(String name, int id) {
            super(name, id);
        }

        protected void didDetectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.RoamPayReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - NoReader->RoamDetected");
                } finally {
                    context.setState(ReaderMap.RoamDetected);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.SyviviaReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - NoReader->VerifySyviviaDetected");
                } finally {
                    context.setState(ReaderMap.VerifySyviviaDetected);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.MiuraEMVReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - NoReader->MiuraDetected");
                } finally {
                    context.setState(ReaderMap.MiuraDetected);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.didDetectReaderDevice(context);
            }
            return;
        }
    }

    /**
     * Entry and Exit bracket the time a Roam reader is attached. On entry fsmOnDeviceDetected is
     * called, and on exit fsmOnDeviceDisconnected. Its own transition actions add no further
     * disconnect callback, so each way out reports the disconnect once.
     */
    static final class ReaderMap_RoamDetected
            extends ReaderMap_Default {
        private ReaderMap_RoamDetected(String name, int id) {
            super(name, id);
        }

        protected void Entry(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmOnDeviceDetected();
            return;
        }

        protected void Exit(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmOnDeviceDisconnected();
            return;
        }

        /**
         * Overrides the default so that a device error is only logged and is not passed to
         * fsmDeviceError. No Exit or Entry runs.
         */
        protected void didDetectDeviceError(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            context.clearState();
            try {
                ctxt.FSMTracker("didDetectDeviceError - RoamDetected->RoamDetected");
            } finally {
                context.setState(endState);
            }
            return;
        }

        /**
         * Exit already calls fsmOnDeviceDisconnected, so unlike the inherited handler no extra
         * callback runs in the transition body.
         */
        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didDisconnectReaderDevice - RoamDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        protected void didLoseConnection(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didLoseConnection - RoamDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }
    }

    /**
     * There is no Exit override, so leaving this state never calls fsmOnDeviceDisconnected or
     * fsmOnSyviviaRemoved; only SyviviaDetected does that.
     */
    private static final class ReaderMap_VerifySyviviaDetected
            extends ReaderMap_Default {
        private ReaderMap_VerifySyviviaDetected(String name, int id) {
            super(name, id);
        }

        /**
         * Only the owner's fsmVerifySyviviaDetected runs here. fsmOnDeviceDetected is called
         * later, when SyviviaDetected is entered.
         */
        protected void Entry(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmVerifySyviviaDetected();
            return;
        }

        /**
         * A second detection with the Syvivia type confirms the device and moves to SyviviaDetected.
         * A Roam type switches to RoamDetected. Any other type, including MiuraEMVReader, is
         * ignored and the state is kept.
         */
        protected void didDetectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.SyviviaReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - VerifySyviviaDetected->Syvivia");
                } finally {
                    // VerifySyviviaDetected has no Exit action, so the first owner callback on
                    // this path is fsmOnDeviceDetected from SyviviaDetected's Entry.
                    context.setState(ReaderMap.SyviviaDetected);
                    context.getState().Entry(context);
                }
            }
            else if (ctxt.mCurrentDeviceType == CardReaderObserver.DeviceTypes.RoamPayReader)
            {
                context.getState().Exit(context);
                context.clearState();
                try {
                    ctxt.FSMTracker("onDeviceDetected - NoReader->RoamDetected");
                } finally {
                    context.setState(ReaderMap.RoamDetected);
                    context.getState().Entry(context);
                }
            }
            else
            {
                super.didDetectReaderDevice(context);
            }
            return;
        }

        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didDisconnectReaderDevice - VerifySyviviaDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        protected void didLoseConnection(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didLoseConnection - VerifySyviviaDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }
    }

    /**
     * Confirmed Syvivia reader. Among the shown transitions, only VerifySyviviaDetected moves
     * here, after a second SyviviaReader detection. Detection events in this state are logged and
     * ignored through Default.
     */
    static final class ReaderMap_SyviviaDetected
            extends ReaderMap_Default {
        private ReaderMap_SyviviaDetected(String name, int id) {
            super(name, id);
        }

        protected void Entry(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmOnDeviceDetected();
            return;
        }

        /**
         * fsmOnDeviceDisconnected is called before fsmOnSyviviaRemoved. Because Exit runs on every
         * transition out of this state, both calls happen on both disconnect and lost connection.
         */
        protected void Exit(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmOnDeviceDisconnected();
            ctxt.fsmOnSyviviaRemoved();
            return;
        }

        /**
         * Same as in RoamDetected: the error is only logged, fsmDeviceError is not called, and the
         * state is kept without Exit or Entry.
         */
        protected void didDetectDeviceError(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            context.clearState();
            try {
                ctxt.FSMTracker("didDetectDeviceError - SyviviaDetected->SyviviaDetected");
            } finally {
                context.setState(endState);
            }
            return;
        }

        /**
         * Exit runs first, so the owner gets fsmOnDeviceDisconnected and then fsmOnSyviviaRemoved,
         * and only after that is NoReader set.
         */
        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didDisconnectReaderDevice - SyviviaDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        protected void didLoseConnection(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didLoseConnection - SyviviaDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }
    }

    /**
     * Mirrors RoamDetected for a Miura EMV reader, with the same Entry and Exit callbacks, device
     * errors that are only logged, and both disconnect events leading to NoReader. It is entered
     * from Start or NoReader, while VerifySyviviaDetected ignores a Miura detection.
     */
    static final class ReaderMap_MiuraDetected
            extends ReaderMap_Default {
        private ReaderMap_MiuraDetected(String name, int id) {
            super(name, id);
        }

        protected void Entry(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmOnDeviceDetected();
            return;
        }

        protected void Exit(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            ctxt.fsmOnDeviceDisconnected();
            return;
        }

        /**
         * Overrides the default so a device error is logged only, and fsmDeviceError is not
         * called.
         */
        protected void didDetectDeviceError(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            CreditCardReadersState endState = (CreditCardReadersState) context.getState();
            context.clearState();
            try {
                ctxt.FSMTracker("didDetectDeviceError - MiuraDetected->MiuraDetected");
            } finally {
                context.setState(endState);
            }
            return;
        }

        protected void didDisconnectReaderDevice(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            // The Exit call here reports fsmOnDeviceDisconnected to the owner before the state is
            // cleared.
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didDisconnectReaderDevice - MiuraDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }

        protected void didLoseConnection(CreditCardReadersContext context) {
            CreditCardReaders ctxt = context.getOwner();
            // As with disconnect, Exit supplies the single fsmOnDeviceDisconnected callback, and
            // NoReader's Entry adds nothing.
            context.getState().Exit(context);
            context.clearState();
            try {
                ctxt.FSMTracker("didLoseConnection - MiuraDetected->NoReader");
            } finally {
                context.setState(ReaderMap.NoReader);
                context.getState().Entry(context);
            }
            return;
        }
    }
}
