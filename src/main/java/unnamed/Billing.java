package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The shop's purchase by SMS: the offer (state 1), the confirm (3), then the result (5). A paid
 * message gives stateSuccess, which the shop applies once and moves on to stateFinished.
 */
public final class Billing
{
    public int state;
    public final int stateConfirm = 3, stateSuccess = 4, stateFinished = 5;
    private static final String NUMBER = "sms://10660000";
    private static final int PRICES[] = { 2, 2, 2, 2, 2, 2, 4 };
    private int item;
    private int spent;
    private boolean paid;

    /**
     * Opens the offer for a shop item: 0 healing, 1 speed, 2 power, 3-5 the partner items, 6 magic.
     */
    public final void prepare(int shopItem, int unused)
    {
        item = shopItem;
        paid = false;
        state = 1;
    }

    public final String getInfo(int shopItem)
    {
        return (new StringBuffer()).append(Game.texts[shopItem < 6 ? 8 + shopItem : 14]).append("\n\u8d44\u8d39").append(PRICES[shopItem]).append("\u5143\uff0c\u4ee5\u77ed\u4fe1\u6536\u53d6\u3002").toString();
    }

    /**
     * True once the amount spent reaches Game.priceLimit: nothing more is charged.
     */
    public final boolean isPurchased()
    {
        return spent >= Game.priceLimit;
    }

    /**
     * Sends the purchase SMS; a paid answer gives stateSuccess, anything else the unpaid result.
     */
    public final void send()
    {
        try
        {
            MessageConnection connection = (MessageConnection)Connector.open(NUMBER);
            try
            {
                TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText((new StringBuffer()).append("ACT").append(item).toString());
                connection.send(message);
            }
            finally
            {
                connection.close();
            }
            spent += PRICES[item];
            paid = true;
            state = stateSuccess;
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("sms=").append(exception.toString()).toString());
            paid = false;
            state = stateFinished;
        }
    }

    public final void cancel()
    {
        state = 0;
    }

    public final void paint(Graphics graphics)
    {
        String text;
        if(state == 1)
            text = (new StringBuffer()).append(getInfo(item)).append("\n\u662f\u5426\u8d2d\u4e70\uff1f").toString();
        else
        if(state == stateConfirm)
            text = (new StringBuffer()).append("\u5c06\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u8d44\u8d39").append(PRICES[item]).append("\u5143\u3002\u786e\u8ba4\u53d1\u9001\uff1f").toString();
        else
            text = paid || isPurchased() ? "\u8d2d\u4e70\u6210\u529f\uff01" : "\u8d2d\u4e70\u5931\u8d25\uff0c\u672a\u6263\u8d39\u3002";
        Hero.drawWrappedText(graphics, text, Game.screenWidth - 20, 10, 30, Game.lineHeight + 1, 0xA22800);
        Game.drawSoftKeys(graphics, state == stateFinished ? 1 : 0);
    }
}
