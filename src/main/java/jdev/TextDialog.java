/*
 * Shows message boxes, confirmations, choice lists, captions, credits and timed fade texts, each
 * picked by a style number. runDialog lays out the text, plays the style's opening animation, then
 * polls keys at about 50 ms per frame until a result is set, and clears its state on exit. Each
 * frame calls engine.flush, and paint draws the dialog from the shared fields such as mode, lines,
 * rows, options and openPercent, with drawText and drawPanel as helpers. For styles 1, 2 and 6,
 * showPages reveals the text by advancing lastLine, which drawText reads.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class TextDialog
{

    /**
     * Wrapped lines of the open dialog; static and shared, and set to null when runDialog returns.
     */
    public static String lines[] = null;
    private String options[]= null;
    private short sprite[] = null;
    /**
     * Index of the last row showPages has revealed; drawText draws the rows ending at it.
     */
    private int lastLine = 0;
    /**
     * Running count of revealed characters, with each row counting its length plus one.
     */
    private short textOffset = 0;
    /**
     * Copy of lines in which a colour tag left open at the end of a row is repeated at the start
     * of the next row.
     */
    private String rows[] = null; 
    /**
     * Set by callers. A value of 1 puts the portrait at the left edge and the name plate at the
     * right; any other value swaps them.
     */
    public byte speakerSide;

    private short width;
    private short height; 
    private short top;
    /**
     * Style of the open dialog, read by paint and drawText to choose the layout.
     */
    private static byte mode = 0;
    /**
     * Opening progress in percent; paint scales the box by it and draws text only at 100.
     */
    private byte openPercent;
    /**
     * Box height for the boxed styles; in showPages it also sets the page size.
     */
    private short panelHeight;

    private byte selectedIndex;
    /**
     * The 1 bit is confirm and the 2 bit is back. The 4 bit makes confirm return 4, and back
     * return 4 when the 2 bit is clear. With none of the three, any handled key returns 4. The 8
     * bit forces a full redraw on close.
     */
    private byte buttons;

    /**
     * Fade amount for style 7: it rises toward 255 over the first second, holds, then falls from 0
     * toward -255 over the third.
     */
    private static int fadeLevel = 0;

    public String title = "";

    /**
     * Pixels the credits have scrolled; paint adds 2 per call in style 4, and runDialog resets it.
     */
    private static short creditsScroll = 0;

    /**
     * Single shared instance; only the world given to the first getInstance call is kept.
     */
    private static TextDialog instance = null;
    private GameWorld game;
    private Session engine;

    private TextDialog(GameWorld world)
    {
        game = world;
        engine = world.engine;
    }
    public static TextDialog getInstance(GameWorld world)
    {
        if(instance==null)
            instance = new TextDialog(world);
        return instance;
    }

    /**
     * Drops the text, options and sprite; mode, title and button bits stay as they are.
     */
    public final void reset()
    {
        sprite = null;
        options = null;
        lines  = null;
        rows  = null;
    }

    /**
     * Mask 8 has none of the 1, 2 or 4 bits, so any handled key closes the dialog with 4 and
     * forces a full redraw. Only style 1 keeps skipEnabled as it was.
     */
    final void showWithImages(String msg, short images[], int style)
    {
        if(style!=1)
            game.skipEnabled = false;
        runDialog(msg, 8, 0, null, images, style);
    }

    /**
     * Mask 11 holds the confirm, back and redraw bits: confirm gives 1 and true, back gives 2 and
     * false.
     */
    final boolean showConfirm(String msg, int style)
    {
        game.skipEnabled = false;
        if(runDialog(msg, 11, 0, null, null, style) == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A confirm leaves 1 in the low byte and the chosen index above it, so a result of 0x201
     * returns option 2. Back returns -1.
     */
    final int showChoice(String msg, String options[])
    {
        game.skipEnabled = false;
        int result;
        if(((result = runDialog(msg, 11, 0, options, null, 0)) & 255) != 1)
        {
            return -1;
        } else
        {
            return result >> 8;
        }
    }

    /**
     * Blocks until the dialog closes. It returns 1 for confirm or a finished timed style, 2 for
     * back or skipped credits, and 4 for the other closing keys. When options are given, the
     * selection is shifted in above the low byte.
     */
    private int runDialog(String msg, int buttonMask, int flags, String opts[], short images[], int style)
    {
        int result = 0;    
        mode = (byte)style;
        width = (short)(GameUtil.screenWidth - 16);     
        sprite = images;
        buttons = (byte)buttonMask;
        switch(style)
        {
        default:
            break;

        case 0: 
        case 5:        
        case 7: 
            width = (short)(GameUtil.screenWidth - 28);
            // panelHeight is three pixels taller than the text, so height ends up equal to it.
            lines = GameUtil.wrapText(msg, width, true, 0, true);
            panelHeight = (short)(lines.length * GameUtil.lineHeight + 3);

            height = (short)GameUtil.max(lines.length * GameUtil.lineHeight, panelHeight);
            break;

        case 1:  
            // Style 1 keeps a box four lines high whatever the text length; showPages pages
            // through longer text.
            panelHeight = (short)(GameUtil.lineHeight << 2);
            width = (short)(GameUtil.screenWidth - 36);
            lines = GameUtil.wrapText(msg, width, true, 0, true);
            height = (short)GameUtil.max(lines.length * GameUtil.lineHeight, panelHeight);
            break;

        case 2:  
            panelHeight = (short)(GameUtil.lineHeight * 3);
            width = (short)(GameUtil.screenWidth - 32);
            lines = GameUtil.wrapText(msg, width, true, 0, true);
            // One extra line is reserved for the title, the sprite is uiImages element 1, and an
            // empty title becomes messages[97].
            height = panelHeight = (short)(lines.length * GameUtil.lineHeight + GameUtil.lineHeight);
            sprite = (short[])engine.uiImages.elementAt(1);
            if(title.equals(""))
                title = game.messages[97];
            break;

        case 3:
            width = (short)(GameUtil.screenWidth - 16);
            lines = GameUtil.wrapText(msg, width, true, 0, true);
            height = (short)(lines.length * GameUtil.lineHeight);
            break;

        case 4: 
            width = (short)(GameUtil.screenWidth - 24);
            lines = GameUtil.wrapText(msg, width, true, 0, true);
            height = (short)(lines.length * GameUtil.lineHeight);
            break;

        case 6: 
            panelHeight = (short)(GameUtil.lineHeight * 3);
            width = (short)(GameUtil.screenWidth - 32);
            // Laid out like style 2, but the lines come from GameUtil.split with 'a' rather than
            // word wrapping.
            lines = GameUtil.split(msg, 'a');
            height = panelHeight = (short)(lines.length * GameUtil.lineHeight + GameUtil.lineHeight);
            sprite = (short[])engine.uiImages.elementAt(1);
            if(title.equals(""))
                title = game.messages[97];
            break;
        }
        // Adds half a line for the button row when any of the 1, 2 or 4 bits is set.
        if((buttons&1)!=0 || (buttons&2)!=0  || (buttons&4)!=0)
            height += GameUtil.lineHeight/2;
        if(opts != null)       
        {
            options = opts;
            height += options.length * GameUtil.lineHeight;            
            panelHeight += options.length * GameUtil.lineHeight;
        }
        // Too-tall text is clamped and the rest becomes scroll range in lines. With screenHeight
        // 320, lineHeight 16 and height 400, scrollMax is (400 - 320 + 24) / 16 = 6 and height
        // becomes 296. The button row adds two more lines of scroll.
        if(height > GameUtil.screenHeight - 24)
        {
            engine.scrollMax = (height - GameUtil.screenHeight + 24)/GameUtil.lineHeight;
            height = (short)(GameUtil.screenHeight - 24);
            if((buttons&1)!=0 || (buttons&2)!=0  || (buttons&4)!=0)
                engine.scrollMax+=2;
        } else
        {
            engine.scrollMax = 0;
        }
        engine.scrollPos = 0;
        selectedIndex = 0;
        // By default the box bottom sits 4 pixels above the screen bottom.
        top = (short)(GameUtil.screenHeight - height - 4);
        switch(style)
        {
        case 2: 
        case 6: 
            // Styles 2 and 6 are centred, then share style 1's opening animation and paging.
            top = (short)(GameUtil.screenHeight/2 - height/2);
            // Fall through...

        case 1: 
            if(style==1)
                top = (short)(GameUtil.screenHeight - panelHeight - 5);
            // openPercent steps through 40, 60, 80 and 100 with a flush after each, so the box
            // opens over four frames.
            for(openPercent = 20; openPercent < 100;)
            {
                openPercent += 20;
                engine.flush();
                GameUtil.sleep(10);
            }

            // Style 1 pages by its fixed box height; styles 2 and 6 page by the full text height.
            showPages(lines, style == 1 ? panelHeight : height, width, top, style);
            break;

        case 3: 
            top = (short)(GameUtil.screenHeight - GameUtil.screenHeight/4);
            // The separator moves out half a line and back, one pixel per frame; the key loop
            // below then waits.
            while(engine.saveScreen.separatorOffset < GameUtil.lineHeight / 2)
            {
                engine.saveScreen.separatorOffset++;
                engine.flush();
                GameUtil.sleep(10);
            }
            while(engine.saveScreen.separatorOffset > 0)
            {
                engine.saveScreen.separatorOffset--;
                engine.flush();
                GameUtil.sleep(10);
            }
            engine.saveScreen.separatorOffset = 0;
            break;

        case 4:
            // Runs until the credits have scrolled past their own height plus one screen. A -7 key
            // ends it early with 2, but only while creditsSkippable is set, and it clears that
            // flag.
            while(creditsScroll < lines.length * GameUtil.lineHeight + GameUtil.screenHeight) 
            {
                if (game.creditsSkippable) {
                    if(engine.getKey()==-7){
                        game.creditsSkippable = false;
                        result = 2;
                        break;
                    }
                }
                engine.flush();
                GameUtil.sleep(20);
            }
            // Clearing the 8 bit of the local mask skips the closing full redraw for credits.
            buttonMask = 1;
            creditsScroll = 0;
            GameUtil.sleep(800);
            if(result == 0) result = 1;
            break;    

        case 5: 
        case 7: 
            fadeLevel = 0;
            game.effectStart = System.currentTimeMillis(); // 特效开始时间
            // Lasts three seconds: fadeLevel climbs in the first, holds in the second and goes
            // negative in the third. At 500 ms it is 255 * 500 / 1000 = 127.
            for(; System.currentTimeMillis() - game.effectStart < 3000L;)
            {
                if(System.currentTimeMillis() - game.effectStart < 1000L)
                    fadeLevel = (int)((255L * (System.currentTimeMillis() - game.effectStart)) / 1000L);
                else
                if(System.currentTimeMillis() - game.effectStart > 2000L)
                    fadeLevel = -(int)((255L * (System.currentTimeMillis() - game.effectStart - 2000L)) / 1000L);
                engine.flush();
                GameUtil.sleep(20);
            }

            result = 1;
            fadeLevel = 0;
            break;

        }
        // A pending -7 is kept, so a -7 that cut showPages short still reaches the key loop and
        // closes the dialog; other keys are dropped.
        if(engine.getKey() != -7)
            engine.resetKeys();
        // Styles 4 and 7 never wait here, and neither does any style that already set a result.
        while(result == 0 && style != 4 && style != 7) 
        {
            int key;
            if((key = engine.getKey()) != 0)
            {        
                if(opts != null)
                {
                    int remaining;
                    // Keys move the selection. When the list scrolls, the view moves down a line
                    // while the options from the selection onward outnumber the scroll lines still
                    // left.
                    selectedIndex = (byte)GameUtil.wrapIndex(selectedIndex, opts.length, key, 6);
                    engine.resetKeys();
                    if(engine.scrollMax > 0)
                    {
                        if((remaining = opts.length - selectedIndex) > engine.scrollMax - engine.scrollPos)
                            engine.scrollPos++;
                    }

                } else
                if(engine.scrollMax > 0)
                {
                    engine.scrollPos = GameUtil.wrapIndex(engine.scrollPos, engine.scrollMax, key, 2);
                }
                // Confirm keys give 1 with the 1 bit and 4 with the 4 bit, which wins if both are
                // set. They give 4 when none of the three bits is set.
                switch(key)
                {
                case -6:
                case -5:
                case 53: // '5'
                    if((buttons&7)==0)  result = 4;
                    if((buttons&1) == 1)
                        result = 1;
                    if((buttons&4) == 4)
                        result = 4;

                    break;

                case -7:
                    // With skipping enabled, -7 sets game.skipping and closes with 1 whatever the
                    // buttons are.
                    if(game.skipEnabled)
                    {
                        game.skipping = true;
                        result = 1;
                        break;
                    }                   
                    // Back gives 2 with the 2 bit, else 4 with the 4 bit or with no bits set; -8
                    // below does the same without the skip check.
                    if((buttons&7)==0)  result = 4;
                    if((buttons&2) == 2)
                    {
                        result = 2;
                    } else
                    if((buttons&4) == 4)
                        result = 4;

                    break;

                case -8:
                    if((buttons&7)==0)  result = 4;
                    if((buttons&2) == 2)
                    {
                        result = 2;
                    } else
                    if((buttons&4) == 4)
                        result = 4;
                    break;
                }
            }
            // Each waiting frame marks a repaint and advances counters[0], which drives sprite
            // frames and the bobbing prompt.
            game.dirtyFlags |= 1;
            game.counters[0]++; 
            engine.flush();            
            GameUtil.sleep(50);
            engine.frameCount++;
        }
        engine.resetKeys();
        sprite = null;
        // With result 1 and option 2 selected, this gives 1 | 2 << 8 = 513.
        if(options != null)
            result = result | selectedIndex << 8;
        // Clearing the title lets the next style 2 or 6 dialog take its default title again.
        lines = null;
        rows = null;
        title = "";
        options = null;
        fadeLevel = 0;
        if((buttonMask & 8) != 0 && style != 7)
        {
            game.dirtyFlags = 127;
            engine.flush();
        }
        return result;
    }

    /**
     * Copies lines into rows, carries open colour tags, then reveals the rows by moving lastLine.
     * Before each new page it waits, still animating, for -6, -7, -5 or 53. On -7 it returns at
     * once without clearing keys. Style 6 never pauses, and the last page is left for runDialog's
     * key loop.
     */
    private void showPages(String textLines[], int height, int width, int top, int style)
    {
        lastLine = 0;
        textOffset = 0;
        rows = null;
        engine.resetKeys();
        this.height = (short)height;
        this.width = (short)width;
        this.top = (short)top;
        rows = new String[textLines.length];
        rows[0] = "";
        for(int idx = 0; idx < textLines.length; idx++)
            rows[idx] = textLines[idx];
        // carry an unclosed colour tag over to the next line
        for(int line = 0; line < textLines.length; line++)
        {
            // inColor ends true when a row's last '&' has no '*' after it, and colorPos then
            // points at the character after that '&'. A row "ab&2cd" makes the next row start with
            // "&2". That row is changed before it is scanned, so the tag keeps carrying until a
            // row closes it.
            boolean inColor = false;
            int colorPos = 0;
            for(int pos = 0; pos < rows[line].length(); pos++)
            {
                if(rows[line].charAt(pos) == '&')
                {
                    inColor = true;
                    colorPos = pos + 1;
                }
                if(inColor && rows[line].charAt(pos) == '*')
                    inColor = false;
            }

            if(inColor && line + 1 < textLines.length)
                rows[line + 1] = (new StringBuffer("&")).append(rows[line].charAt(colorPos)).append(rows[line + 1]).toString();
        }

        for(int line = 0; line < textLines.length; line++)
        {
            // A page holds panelHeight / lineHeight - 1 rows. For style 1's four-line box that is
            // 3, so rows 0 to 2 stay shown until a key, then the wait repeats before rows 6, 9 and
            // so on.
            if(!(line % (panelHeight / GameUtil.lineHeight - 1) != 0 || line <= 0) && style != 6)
            {
                for(; engine.getKey() != -6 && engine.getKey() != -7 && engine.getKey() != -5 && engine.getKey() != 53;)
                {
                    engine.frameCount++;
                    game.counters[0]++;
                    game.dirtyFlags |= 1;
                    engine.flush();
                    GameUtil.sleep(50);
                }

                if(engine.getKey() == -7)
                    return;
                engine.resetKeys();
            }
            // Rows within a page are revealed with no delay; only the page pause holds the view.
            lastLine = line;
            switch(style)
            {
            case 1:
            case 2:
            case 6:
                engine.frameCount++;
                textOffset += rows[line].length() + 1;
                break;
            }
        }

        engine.resetKeys();
    }

    /**
     * Draws lines from firstLine down inside the clipped box, with an optional sprite at the left
     * that pushes the text right by its bounds width. A line starting with '#' is drawn bold
     * without the '#' and takes two extra pixels. With arrows set, one arrow shows while scrollPos
     * is above 0 and the other while scrollPos + 1 is below scrollMax.
     */
    final void drawPanel(Graphics g, int x, int y, int width, int height, String lines[], int firstLine, short images[], int textColor, int edgeColor, boolean arrows)
    {
        short bounds[];
        int offsetX = 0;        
        if(images != null)       
        {
            bounds = new short[4];           
            engine.computeBounds(0, 0, images[0], bounds, -1);
            offsetX += bounds[2] - bounds[0];             
            engine.drawSprite(g, images, x - bounds[0], y - bounds[1], engine.frameCount, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
        }    
        
        g.setClip(x, y, width, height);
        y++;
        int visible = height / GameUtil.lineHeight;
        for(int row = 0; row < visible && row + firstLine < lines.length; row++)
        {
            if(lines[row + firstLine].length() > 0 && lines[row + firstLine].charAt(0) == '#')
            {
                y++;
                GameUtil.drawBoldText(lines[row + firstLine].substring(1), x + offsetX + 1, y, g, textColor);
                y++;
            }
            else
            {
                GameUtil.drawText(lines[row + firstLine], offsetX + x + 1, y, g, textColor, edgeColor, 20);
            }
            y += GameUtil.lineHeight;
        }

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        if(engine.scrollPos > 0 && arrows)
            engine.drawImage(g, engine.uiImages, GameUtil.screenWidth / 2 - 5, GameUtil.screenHeight - 19, 4, 2, null);
        if(engine.scrollPos + 1 < engine.scrollMax && arrows)
            engine.drawImage(g, engine.uiImages, GameUtil.screenWidth / 2 + 4, GameUtil.screenHeight - 19, 4, 3, null);
    }

    /**
     * Draws rows ending at lastLine one character at a time. '&' plus the next character sets the
     * effect, and '*' not after 'b' clears it. 'b' is never drawn and takes no width. Styles 2 and
     * 6 centre each row by markupWidth under the title; style 1 places its portrait and name plate
     * by speakerSide.
     */
    private void drawText(Graphics g, int x, int y, short images[], int visibleLines, int color)
    {
        int lineY = y;

        switch(mode)
        {
        case 2: 
        case 6:
            if(images != null && !title.equals(""))
            {         
                engine.drawSprite(g, images, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(title) / 2 - 10, y + 3, 9, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
                g.setColor(0xffffff);
                g.drawString(title, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(title) / 2, y, 0);
                lineY = y + GameUtil.lineHeight;
            }
            break;
        case 1:
            if(images != null)
            {              
                if(speakerSide==1)
                    engine.drawSprite(g, images, 0, GameUtil.screenHeight - panelHeight - 5, game.counters[0] / 2, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);
                else
                    engine.drawSprite(g, images, GameUtil.screenWidth, GameUtil.screenHeight - panelHeight - 5, game.counters[0] / 2, -1, null, GameUtil.screenWidth, GameUtil.screenHeight);            
            } 
            if(!title.equals(""))
            {
                if(speakerSide==1)
                {   
                    engine.drawImage(g, engine.uiImages, GameUtil.screenWidth, y - 4, 2, -1, null);
                    g.setColor(0xffffff);
                    GameUtil.drawEffectText(title, GameUtil.screenWidth-50, y-23, g, 0, 1, 17, true, 10);
                }else
                {
                    engine.drawImage(g, engine.uiImages, 0, y - 4, 3, -1, null);
                    g.setColor(0xffffff);
                    GameUtil.drawEffectText(title, 50, y-23, g, 0, 1, 17, true, 10);
                }
            }
            break;
        default:
            
            break;
        }   

        g.setClip(x, y, GameUtil.screenWidth, height);
        int count = rows.length;
        if(count > visibleLines)
            count = visibleLines;
        // With lastLine 5 and 3 visible rows, rows 3 to 5 are drawn; near the start, first is
        // clamped to 0.
        int first = lastLine - count + 1;
        if(first < 0)
            first = 0;
        byte effect = 0;
        for(int n = 0; n < count; n++)
        {
            int idx = (n + first) % rows.length;
            if(rows[idx] == null)
                break;
            int penX = 0;
            for(int pos = 0; pos < rows[idx].length(); pos++)
            {
                if(rows[idx].charAt(pos) == '&')
                {
                    effect = (byte)Integer.parseInt(rows[idx].substring(pos + 1, pos + 2));
                } else
                if(rows[idx].charAt(pos) == '*' && rows[idx].charAt(pos - 1) != 'b')
                {
                    effect = 0;
                } else
                if(pos <= 0 || rows[idx].charAt(pos - 1) != '&')
                {
                    // When an effect runs on from the previous row, that row is rewritten with a
                    // leading tag, and its characters are still drawn in this pass right after the
                    // new tag.
                    if(pos == 0 && idx != rows.length - 1 && effect != 0)
                    {
                        rows[idx] = (new StringBuffer("&")).append(effect).append(rows[idx]).toString();
                    } else
                    {
                        g.setColor(0xffffff);
                        if(mode != 2 && mode != 6){
                            if(rows[idx].charAt(pos) == 'b')
                                continue;
                            if(effect > 0)
                                GameUtil.drawEffectText(String.valueOf(rows[idx].charAt(pos)), 1 + x + penX, lineY + 2, g, 0, effect, 20, true, 10);
                            else
                                g.drawString(String.valueOf(rows[idx].charAt(pos)), 1 + x + penX, lineY + 2, 0);
                        }
                        else{
                            if(rows[idx].charAt(pos) == 'b')
                                continue;
                            if(effect > 0)
                                GameUtil.drawEffectText(String.valueOf(rows[idx].charAt(pos)), 1 + x + penX + width/2 - GameUtil.markupWidth(rows[idx])/2, lineY, g, 0, effect, 20, true, 10);
                            else
                                g.drawString(String.valueOf(rows[idx].charAt(pos)), 1 + x + penX + width/2 - GameUtil.markupWidth(rows[idx])/2, lineY, 0);
                        }
                        penX += GameUtil.font.stringWidth((new StringBuffer(String.valueOf(rows[idx].charAt(pos)))).toString());
                    }
                }
            }

            lineY += GameUtil.lineHeight;
        }

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * Draws the box for the current mode, then the options and button prompts. Options go from y
     * downward, clipped to the box, and stop at bottom.
     */
    final void paint(Graphics g)
    {
        int left = (GameUtil.screenWidth - width) / 2;
        int y = top;
        int bottom = top + height;
        int right = GameUtil.screenWidth - 2;
        int pad = 0;
        switch(mode)
        {
        default:
            break;

        case 3: 
            // The separator reaches 8 pixels beyond the caption on each side at three quarters of
            // the screen height, and the caption shows only once separatorOffset is back at 0.
            engine.saveScreen.drawSeparator(g, GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(lines[0]) / 2 - 8, GameUtil.screenHeight - GameUtil.screenHeight / 4, GameUtil.screenWidth / 2 + GameUtil.font.stringWidth(lines[0]) / 2 + 8);
            if(engine.saveScreen.separatorOffset == 0)
            {
                g.setColor(0xffffff);
                g.drawString(lines[0], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(lines[0]) / 2, GameUtil.screenHeight - GameUtil.screenHeight / 4, 0);
            }
            break;

        case 4:
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            // Credits start 100 pixels above the screen bottom and rise 2 pixels per paint call;
            // at most 30 lines are drawn.
            int textY = (GameUtil.screenHeight - 100);
            for(int idx = 0; idx < 30 && idx < lines.length; idx++)
            {
                GameUtil.drawText(lines[idx], 12, textY - creditsScroll, g, 0xffffff, 0xffffff, 20);
                textY += GameUtil.lineHeight;
            }

            creditsScroll += 2;
            GameUtil.drawEffectText("跳过", GameUtil.screenWidth - 1, GameUtil.screenHeight - 1, g, 0xffffff, 1, 40, true, 10);
            break;

        case 1:
        case 2:
        case 6:
            int halfW = (GameUtil.screenWidth - 10) / 2;
            // The box grows from the centre. At 40 percent it is 40 percent of the screen width
            // wide and 40 percent of panelHeight + 5 tall, with its left edge at 60 percent of
            // halfW.
            engine.drawBox(g, 0 + (halfW - ((halfW * openPercent) / 100)), y + ((panelHeight / 2 - (panelHeight / 2 * openPercent) / 100)), (GameUtil.screenWidth * openPercent) / 100, ((panelHeight + 5) * openPercent) / 100, 1248525, 16, 16, 1, 5, 0);
            if(openPercent >= 100 && rows != null)
            {
                if(mode == 2 || mode == 6)
                {
                    drawText(g, left, y + 5, sprite, lines.length, 0xffffff);
                }else
                {   
                    // Style 1 shows three rows, one fewer than its four-line box.
                    int lineCount = 3;
                    drawText(g, left, y + 4, sprite, lineCount, 0xffffff);
                }
            }
            right -= 5;
            bottom += 2;
            break;

        case 0: 
            // Style 0 fills a full-width strip at the bottom, 25 pixels taller than panelHeight,
            // and y moves below the text so options follow it.
            engine.drawBox(g, 0, (GameUtil.screenHeight - panelHeight - 25), GameUtil.screenWidth, panelHeight + 25, 1248525, 16, 16, 1, 5, 0);
            drawPanel(g, left, y - 5, width, height, lines, engine.scrollPos, sprite, 0xffffff, 0xffffff, true);
            y += lines.length * GameUtil.lineHeight - 5;
            break;

        case 5: 
            g.setColor(0xffffff);           
            for(int idx = 0; idx < lines.length; idx++)
                g.drawString(lines[idx], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(lines[idx]) / 2, (GameUtil.screenHeight - (GameUtil.screenHeight - 180) /4 - lines.length * 10) + idx*20, 0);

            // A bottom of -20 stops the options loop before it draws anything.
            bottom = -20;
            break;

        case 7: 
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            GameUtil.drawFade(g, 0xffffff, fadeLevel);
            for(int idx = 0; idx < lines.length; idx++)
               GameUtil.drawEffectText(lines[idx], GameUtil.screenWidth / 2 - GameUtil.font.stringWidth(lines[idx]) / 2, (GameUtil.screenHeight >> 1) - (lines.length * 30 >> 1) + idx*20, g, 0, 3, 20, true, 10);

            bottom = -20;
            break;
        }

        // draw options//
        g.setClip(left, y, width, height);
        if(options != null)
        {
            int x = left + width / 2;           
            for(int opt = 0; opt < options.length && y < bottom; opt++)
            {
                int halfText = (GameUtil.font.stringWidth(options[opt]) / 2);
                GameUtil.drawText(options[opt], x - halfText, y, g, 0xffffff, 0xffffff, 20);
                if(opt == selectedIndex)
                    engine.drawImage(g, engine.uiImages, x - halfText - 12, (y + GameUtil.lineHeight / 2) - 2, 4, 1, null);
                y += GameUtil.lineHeight;
            }
        }

        // draw buttons//
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        // With no button bits set, styles 0, 1, 2 and 6 draw a prompt that bobs 1 to 3 pixels with
        // counters[0]. Style 1 puts it at the left and adds the skip label.
        if((buttons&7)==0 && (mode < 3 || mode == 6))
        {     
            int bob = game.counters[0] / 2 % 3 + 1;            
            if(mode==1){
                engine.drawImage(g, engine.uiImages, 15, (bottom - 1 - 15) + bob, 10, 0, null);
                engine.drawImage(g, engine.uiImages, 15, (bottom - 1 - 14) + bob, 10, 1, null);
                ItemMenu.drawLabels(g, "", "跳过", (GameUtil.screenWidth - width) / 2, GameUtil.screenHeight-2, 0xffffff);
                
           }else{
                engine.drawImage(g, engine.uiImages, right - 12, (bottom - 1 - 11) + bob, 10, 0, null);
                engine.drawImage(g, engine.uiImages, right - 12, (bottom - 1 - 10) + bob, 10, 1, null);
           } 
        }
        
        // The back and confirm labels sit one line below the last drawn row, except in style 3.
        if((buttons&2)==2 && mode!=3)       
            ItemMenu.drawLabels(g, "", "返回", (GameUtil.screenWidth - width) / 2, (y + GameUtil.lineHeight)-2, 0xffffff);
        if((buttons&1)==1 && mode!=3) 
            ItemMenu.drawLabels(g, "确定", "", (GameUtil.screenWidth - width) / 2, (y + GameUtil.lineHeight)-2, 0xffffff);
    }
}
