package jdev;

/** The SMS purchase dialog: the prompt, the player's yes, the message sent, and its answer. */
final class DialogFactory {

    private static DialogFactory instance;
    private final Session engine;
    private final GameWorld world;

    private DialogFactory(Session engine, GameWorld world) {
        this.engine = engine;
        this.world = world;
    }

    static DialogFactory getInstance(Session engine, GameWorld world) {
        if (instance == null) {
            instance = new DialogFactory(engine, world);
        }
        return instance;
    }

    /** Asks with `text`; on yes sends the purchase SMS and waits for it. True only when the message went out. */
    boolean showPurchase(int kind, String title, String price, String text, int count, int maxAmount) {
        TextDialog dialog = TextDialog.getInstance(world);
        boolean sent = false;
        if (dialog.showConfirm(text, 0)) {
            Controller.status = 1;
            Controller.statusText = "";
            Thread sender = new Thread(new MessageSender(new Controller()));
            sender.start();
            while (sender.isAlive()) {
                engine.flush();
                GameUtil.sleep(50);
            }
            sent = Controller.status == 4;
            if (sent) {
                world.coinsEarned++;
            }
            dialog.showWithImages(sent ? "购买成功！" : "短信发送失败，购买未完成。", null, 2);
        }
        dialog.reset();
        world.dirtyFlags = 127;
        return sent;
    }
}
