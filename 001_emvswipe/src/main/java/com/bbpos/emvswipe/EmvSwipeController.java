/*
 * Ties the reader link together: startAudio opens the shared output track before the receiver
 * starts, stopAudio stops them in reverse order, and each heard command goes through handleCommand
 * to the ResponseHandler. Answers are played as Response2 packets through AudioPlayer with status
 * 0 or 1. Results and requests reach the app's listener through the forwarding methods, and the
 * overloads without card data or KSN pass null for it. The awaiting field is shared between
 * threads: a Playback sets it after a Command finishes playing, and onResponse clears it when a
 * response with the same command byte is heard.
 */
package com.bbpos.emvswipe;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The app's side of the audio-jack card reader. It hears the reader's commands on the audio
 * input, answers each on the audio output and hands every result and request on to the app's
 * listener, on the thread that reads the audio.
 */
public final class EmvSwipeController {
    /**
     * In the tests, result byte 1 reaches the listener as ICC, 4 as MCR and 7 as TRACK2_ONLY,
     * matching their positions here.
     */
    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY
    }

    public enum StartEmvResult {
        SUCCESS, FAIL
    }

    /**
     * In the tests, result byte 0 arrives as APPROVED and 7 as DEVICE_ERROR. Byte 9, past these
     * eight values, is answered with status 1 and not reported.
     */
    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR
    }

    /**
     * There are 28 values, and each code arrives as the value one place before it: 0x01 as AMOUNT,
     * 0x0E as PLEASE_WAIT and 0x1C as LAST_PIN_TRY.
     */
    public enum DisplayText {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED,
        ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT,
        PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED,
        PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY
    }

    /**
     * What the app hears from the reader. Data from the reader comes as upper-case hex; a result
     * that carries no card data or no KSN passes null for it.
     */
    public interface EmvSwipeControllerListener {
        /**
         * The decodeData keys seen in the tests are formatID, maskedPAN, expiryDate,
         * cardHolderName, ksn, serviceCode and encTrack1 to encTrack3. A field whose flag bit is
         * clear is left out of the table.
         */
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);

        void onReturnStartEmvResult(StartEmvResult result, String ksn);

        void onReturnDeviceInfo(String firmwareVersion, String hardwareVersion, boolean isSupportedTrack1, boolean isSupportedTrack2, String emvTrack1OutputCapacity);

        void onReturnTransactionResult(TransactionResult result);

        void onReturnBatchData(String data);

        void onReturnTransactionLog(String data);

        void onReturnReversalData(String data);

        void onRequestSetAmount();

        /**
         * Gets one list per completed run of application packets, with the names in packet order.
         */
        void onRequestSelectApplication(ArrayList<String> applicationNames);

        void onRequestPinEntry();

        void onRequestOnlineProcess();

        void onRequestDataToServer(String data);

        void onRequestAdviceProcess(String data);

        void onRequestReferProcess(String data);

        void onRequestTerminalTime();

        void onRequestDisplayText(DisplayText displayText);

        void onRequestClearDisplay();

        void onRequestFinalConfirm();

        void onPowerDown();

        void onDebug(String message);
    }

    /** Status bytes of the responses sent to the reader. */
    private static final byte SUCCESS = 0;
    /**
     * Status 1 is also what the reader hears for a result byte out of range or a packet index past
     * the stated count, as the tests show.
     */
    private static final byte WRONG_LENGTH = 1;

    private final EmvSwipeControllerListener listener;
    private final AudioReceiver receiver;
    private final ResponseHandler responseHandler;
    /** The command last played to the reader, until the reader answers it. */
    Command awaiting;

    public EmvSwipeController(EmvSwipeControllerListener listener) {
        this.listener = listener;
        // The receiver and handler keep this controller so they can call back into it; nothing is
        // heard until startAudio runs.
        this.receiver = new AudioReceiver(this);
        this.responseHandler = new ResponseHandler(this);
    }

    /** Opens the audio output and starts hearing the reader. */
    public void startAudio() {
        // The track is opened first so that the answer to the first heard command has somewhere to
        // be written. Playback writes to the track without a null check except on API 16.
        AudioPlayer.start();
        this.receiver.start();
    }

    public void stopAudio() {
        // The receiver stops first so that no new command is answered onto a track that is being
        // released.
        this.receiver.stop();
        AudioPlayer.stop();
    }

    void handleCommand(Command command) {
        this.responseHandler.handleCommand(command);
    }

    /** The reader's answer ends the wait for the command it answers. */
    void onResponse(Response2 response) {
        // Only the command byte is compared, so any answer to that command clears the wait
        // whatever its status. An answer for another command leaves the wait set.
        if (this.awaiting != null && this.awaiting.getCommand() == response.getCommand()) {
            this.awaiting = null;
        }
    }

    void sendSuccessResponse(byte command) {
        // Each answer gets its own player and is queued on AudioPlayer's single-thread executor,
        // so answers go out in the order they were sent. Command 0x87 answered with status 0
        // encodes as F1 87 00 76.
        new AudioPlayer(this, new Response2(command, SUCCESS)).play();
    }

    void sendWrongLengthResponse(byte command) {
        new AudioPlayer(this, new Response2(command, WRONG_LENGTH)).play();
    }

    void onDebug(String message) {
        this.listener.onDebug(message);
    }

    void onReturnCheckCardResult(CheckCardResult result) {
        // Overload for results that carry no card data; the listener gets null for decodeData.
        this.listener.onReturnCheckCardResult(result, null);
    }

    void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData) {
        this.listener.onReturnCheckCardResult(result, decodeData);
    }

    void onReturnStartEmvResult(StartEmvResult result) {
        // Passes a null KSN; the tests see this for a FAIL result and for a one-byte SUCCESS.
        this.listener.onReturnStartEmvResult(result, null);
    }

    void onReturnStartEmvResult(StartEmvResult result, String ksn) {
        this.listener.onReturnStartEmvResult(result, ksn);
    }

    void onReturnDeviceInfo(String firmwareVersion, String hardwareVersion, boolean isSupportedTrack1, boolean isSupportedTrack2, String emvTrack1OutputCapacity) {
        this.listener.onReturnDeviceInfo(firmwareVersion, hardwareVersion, isSupportedTrack1, isSupportedTrack2, emvTrack1OutputCapacity);
    }

    void onReturnTransactionResult(TransactionResult result) {
        this.listener.onReturnTransactionResult(result);
    }

    void onReturnBatchData(String data) {
        this.listener.onReturnBatchData(data);
    }

    void onReturnTransactionLog(String data) {
        this.listener.onReturnTransactionLog(data);
    }

    void onReturnReversalData(String data) {
        this.listener.onReturnReversalData(data);
    }

    void onRequestSetAmount() {
        this.listener.onRequestSetAmount();
    }

    void onRequestSelectApplication(ArrayList<String> applicationNames) {
        this.listener.onRequestSelectApplication(applicationNames);
    }

    void onRequestPinEntry() {
        this.listener.onRequestPinEntry();
    }

    void onRequestOnlineProcess() {
        this.listener.onRequestOnlineProcess();
    }

    void onRequestDataToServer(String data) {
        this.listener.onRequestDataToServer(data);
    }

    void onRequestAdviceProcess(String data) {
        this.listener.onRequestAdviceProcess(data);
    }

    void onRequestReferProcess(String data) {
        this.listener.onRequestReferProcess(data);
    }

    void onRequestTerminalTime() {
        this.listener.onRequestTerminalTime();
    }

    void onRequestDisplayText(DisplayText displayText) {
        this.listener.onRequestDisplayText(displayText);
    }

    void onRequestClearDisplay() {
        this.listener.onRequestClearDisplay();
    }

    void onRequestFinalConfirm() {
        this.listener.onRequestFinalConfirm();
    }

    void onPowerDown() {
        this.listener.onPowerDown();
    }
}
