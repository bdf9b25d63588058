/*
 * Background thread that sends the purchase messages and reports back. Construction starts it at
 * once; run sends, passes the outcome to onSmsResult, then switches the screen to the result
 * state.
 */
package lorrador;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Thread {

    GameScreen2 game;

    MessageConnection connection;

    public SmsSender(GameScreen2 game) {
        this.game = game;
        start();
    }

    public boolean send() {
        boolean success = true;
        try {
            connection = (MessageConnection) Connector.open("sms://" + game.smsNumber);
            TextMessage textMessage = (TextMessage) connection.newMessage("text");
            textMessage.setAddress("sms://" + game.smsNumber);
            textMessage.setPayloadText(game.smsText);
            game.setState(game.STATE_SENDING);
            // Sends only the messages still owed, and saves lastScore after each one so a failed
            // run leaves the exact remainder. For example, totalSms 5 and lastScore 2 gives 3
            // sends.
            int sendTimes = game.totalSms - game.lastScore;
            for (int i = 0; i < sendTimes; i++) {
                connection.send(textMessage);
                game.lastScore++;
                game.saveRecord(2);
            }
        } catch (Exception e) {
            success = false;
        }
        // A null connection means opening failed, which is reported as failure. A close error also
        // reports failure, even after every message was sent.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
        return success;
    }

    @Override
    public void run() {
        boolean success = send();
        game.onSmsResult(success);
        game.setState(game.STATE_RESULT);
    }
}
