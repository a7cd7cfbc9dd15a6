/*
 * Shows a script's text laid out on a 20 by 18 grid of 8-pixel cells, with spinners for scroll,
 * page and cursor and a checkbox for the box border. Each outer setter passes its value to the
 * inner Render component, which redraws its whole cell buffer; refreshSpinnerModels then reads the
 * limits that draw computed and trims the spinners to them. Render disassembles the script to a
 * byte stream and walks it, writing glyph codes into the buffer and recording sprite and cursor
 * positions that paint draws on top. The bank's type in the ROM's script index decides both the
 * layout and which controls are enabled.
 */
package quavonex.editor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quavonex.editor.drawing.FontGraphics;
import quavonex.editor.drawing.RawNPCGraphics;
import quavonex.model.BoxScript;
import quavonex.model.GameScriptIndex;
import quavonex.model.GameScriptIndex.Type;
import quavonex.model.Saga2;
import quavonex.model.Script;
import quavonex.model.scripting.ScriptDisassembler;

public class ScriptPreview {
    public ScriptPreview(Editor editor, int bank) {
        this.bank = bank;
        render = new Render(editor, bank);

        scrollmodel = new SpinnerNumberModel();
        // Each spinner starts with the range 0..0; refreshSpinnerModels raises the maximums once a
        // draw has counted scroll rows, pages and cursors.
        scrollmodel.setStepSize(-1);
        scrollmodel.setMinimum(0);
        scrollmodel.setMaximum(0);
        scrollspinner = new JSpinner(scrollmodel);
        scrollspinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    render.setScroll((Integer) scrollspinner.getValue());
                }
            });

        pagemodel = new SpinnerNumberModel();
        pagemodel.setStepSize(-1);
        pagemodel.setMinimum(0);
        pagemodel.setMaximum(0);
        pagespinner = new JSpinner(pagemodel);
        pagespinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // A new page starts at the top and has its own scroll limit, so scroll is
                    // reset before the redraw and the models are trimmed after it.
                    scrollspinner.setValue(0);
                    render.setPage((Integer) pagespinner.getValue());
                    refreshSpinnerModels();
                }
            });

        cursormodel = new SpinnerNumberModel();
        cursormodel.setStepSize(-1);
        cursormodel.setMinimum(0);
        cursormodel.setMaximum(0);
        cursorspinner = new JSpinner(cursormodel);
        cursorspinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    render.setCursor((Integer) cursorspinner.getValue());
                }
            });

        border = new JCheckBox();
        border.setSelected(true);
        border.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    render.setBorder(border.isSelected());
                }
            });

        // The preview spans both grid columns on row 0; each later row puts a label in column 0
        // and its control in column 1.
        JPanel panel = new JPanel(new GridBagLayout());
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = 2;

            panel.add(render, c);

            c.anchor = GridBagConstraints.LINE_START;
            c.gridwidth = 1;

            c.gridx = 1;
            c.gridy = 1;
            panel.add(scrollspinner, c);
            c.gridx = 0;
            panel.add(new JLabel("Scroll: "), c);

            c.gridx = 1;
            c.gridy = 2;
            panel.add(pagespinner, c);
            c.gridx = 0;
            panel.add(new JLabel("Page: "), c);

            c.gridx = 1;
            c.gridy = 3;
            panel.add(cursorspinner, c);
            c.gridx = 0;
            panel.add(new JLabel("Cursor: "), c);

            c.gridx = 1;
            c.gridy = 4;
            panel.add(border, c);
            c.gridx = 0;
            panel.add(new JLabel("Border: "), c);
        }

        component = panel;
    }

    public void setROM(Saga2 rom) {
        render.setROM(rom);
        refreshSpinnerModels();
        // Box banks lay text inside a box script's rectangle and move by cursor, so they get the
        // cursor and border controls; other banks, and a null ROM, get scroll and page instead.
        boolean box = (rom != null) && (GameScriptIndex.get(rom).getType(this.bank) == GameScriptIndex.Type.BOX);
        scrollspinner.setEnabled(!box);
        pagespinner.setEnabled(!box);
        cursorspinner.setEnabled(box);
        border.setEnabled(box);
    }

    public void setScript(Script script, BoxScript box) {
        render.setScript(script, box);
        // The spinner's listener fires only if the value actually changes; Render.setScript has
        // already reset its own cursor to 0 either way.
        cursorspinner.setValue(0);
        refreshSpinnerModels();
    }

    public void refresh() {
        render.refresh();
        refreshSpinnerModels();
    }

    public JComponent getComponent() {
        return component;
    }

    private void refreshSpinnerModels() {
        int pagemax = render.getMaxPage();
        // Each value is clamped before its maximum is lowered, so the model never holds a value
        // above its maximum. Clamping the page fires the page listener, which redraws and
        // re-enters this method; page comes first because the scroll limit depends on which page
        // was drawn.
        if (pagemax < (Integer) pagespinner.getValue()) {
            pagespinner.setValue(pagemax);
        }
        pagemodel.setMaximum(pagemax);

        int scrollmax = render.getMaxScroll();
        if (scrollmax < (Integer) scrollspinner.getValue()) {
            scrollspinner.setValue(scrollmax);
        }
        scrollmodel.setMaximum(scrollmax);

        // The cursor is not clamped here; Render.getMaxCursor returns 0 when no cursors were
        // found.
        cursormodel.setMaximum(render.getMaxCursor());
    }

    /**
     * Holds one glyph code per cell in data, row by row, plus lists of sprites and cursors; every
     * setter stores its value and redraws, and paint only replays the result of the last draw.
     */
    private static class Render extends JComponent {
        private static final int width = 20;
        private static final int height = 18;

        public Render(Editor editor, int bank) {
            this.bank = bank;
            this.font = new FontGraphics();
            this.npcgfx = editor.getRawNPCGraphics();

            this.data = new byte[width * height];
            this.sprites = new ArrayList<Sprite>();
            this.cursors = new ArrayList<Sprite>();

            // 8 pixels per cell gives 160 by 144 pixels.
            Dimension size = new Dimension(width * 8, height * 8);
            setMinimumSize(size);
            setPreferredSize(size);

            this.border = true;
        }

        public void setROM(Saga2 rom) {
            this.rom = rom;
            this.font.setROM(rom);
            // Dropping the script leaves an empty frame, or only the bottom text box for normal
            // and memo banks, since draw frames those before checking for a script.
            setScript(null, null);
        }

        public void setScript(Script script, BoxScript box) {
            this.script = script;
            this.box = box;
            this.cursor = 0;
            // draw reads these cursor positions to steer a box's scroll before rebuilding them, so
            // they are emptied here to keep the old script's cursors from moving the new one's
            // view.
            this.cursors.clear();
            // A box's scroll follows its cursor, which the new script has yet to place.
            if (box != null)
                this.scroll = 0;
            draw();
        }

        public void setScroll(int scroll) {
            this.scroll = scroll;
            draw();
        }

        public void setPage(int page) {
            this.page = page;
            this.scroll = 0;
            draw();
        }

        public int getMaxScroll() {
            return maxscroll;
        }

        public int getMaxPage() {
            return maxpage;
        }

        public void setCursor(int cursor) {
            this.cursor = cursor;
            draw();
        }

        public int getMaxCursor() {
            // Never below 0, so an empty list still gives the spinner a valid 0..0 range.
            return Math.max(0, cursors.size() - 1);
        }

        public void setBorder(boolean border) {
            this.border = border;
            draw();
        }

        public void refresh() {
            draw();
        }

        private void draw() {
            // Every draw starts from a full reset of the buffer and sprite list; maxscroll and
            // maxpage are rebuilt by the walk below.
            Arrays.fill(data, (byte) 0xFF);
            sprites.clear();

            Type type = Type.NORMAL;
            // Defaults give a full-screen text area with a one-cell margin: text starts at column
            // 1 and row 2, and glyphs are written only before column 19 and row 17.
            int x_start = 1;
            int y_min = 1;
            int y_start = 2;
            int x_end = width - 1;
            int y_end = height - 1;
            maxscroll = 0;
            maxpage = 0;

            int p = 0;
            if (rom != null) {
                type = GameScriptIndex.get(rom).getType(this.bank);
                if ((type == Type.NORMAL) || (type == Type.MEMO)) {
                    // Normal and memo banks use an 8-row box along the bottom, here drawBox(0, 10,
                    // 20, 8), so y_min becomes 11 and text starts on row 12.
                    drawBox(0, height - 8, width, 8);
                    y_min = height - 7;
                    y_start = height - 6;
                }
            }
            // Without a ROM, a script, or, for box banks, a box header, only the frame drawn above
            // is shown.
            if ((rom == null) || (script == null) || ((type == Type.BOX) && (box == null))) {
                // do nothing
            } else {
                if (type == Type.BOX) {
                    int x = BoxScript.propertyX().getPropertyValue(box);
                    int y = BoxScript.propertyY().getPropertyValue(box);
                    int w = BoxScript.propertyWidth().getPropertyValue(box);
                    int h = BoxScript.propertyHeight().getPropertyValue(box);
                    boolean scrollflag = BoxScript.propertyScroll().getPropertyValue(box);
                    // With a border the text area sits one cell inside the rectangle; without one
                    // it uses the rectangle's full size. Either way text starts one row below
                    // y_min.
                    if (border) {
                        drawBox(x, y, w, h);
                        x_start = x + 1;
                        y_min = y + 1;
                        y_start = y + 2;
                        x_end = x + w - 1;
                        y_end = y + h - 1;
                    } else {
                        x_start = x;
                        y_min = y;
                        y_start = y + 1;
                        x_end = x + w;
                        y_end = y + h;
                    }
                    // Each cursor sprite's y holds its on-screen row times 8, so adding scroll
                    // gives its unscrolled row; scroll then moves just enough to keep that row
                    // between y_start and y_end - 1. Example: y_start 2, y_end 17, scroll 0,
                    // cursor at pixel 160 gives row 20, past 16, so scroll becomes 4.
                    if (scrollflag) {
                        if (cursor < cursors.size()) {
                            Sprite sprite = cursors.get(cursor);
                            int sprite_y = sprite.y / 8 + scroll;
                            int cursor_y = sprite_y - scroll;
                            if (cursor_y < y_start) {
                                scroll = sprite_y - y_start;
                            } else if (cursor_y > y_end - 1) {
                                scroll = sprite_y - (y_end - 1);
                            }
                        }
                    } else {
                        // Boxes without the scroll flag are shown from the top on every draw.
                        scroll = 0;
                    }
                }

                cursors.clear();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The output is a byte stream of glyph codes and TextCommand ordinals, decoded in
                // the loop below.
                ScriptDisassembler.execute(out, script.asDataSource(), 0, rom, 0);
                byte[] newdata = out.toByteArray();

                int x = x_start;
                // y is the on-screen row: the scroll offset is subtracted once here, and every
                // later row change works in screen rows.
                int y = y_start - scroll;
                for (int i = 0; i < newdata.length; i++) {
                    // codes from 0x70 up are glyphs, lower ones are text commands
                    int c = 0xFF & newdata[i];
                    // A glyph or cursor that would land on x_end wraps first, moving down two
                    // rows, as NEWLINE below does.
                    if (((c >= 0x70) || (c == ScriptDisassembler.TextCommand.CURSOR.ordinal()))
                        && (x == x_end)) {
                        y += 2;
                        x = x_start;
                    }

                    if (c >= 0x70) {
                        // Glyphs off the current page or outside the text area are not written but
                        // still advance x, so positions past the visible area stay right for the
                        // scroll and page limits.
                        if ((p == page) && (y >= y_min) && (x >= 0) && (y < Math.min(height, y_end)) && (x < width)) {
                            data[y * width + x] = (byte) c;
                        }
                        // maxpage ends as the last page holding a glyph; a trailing PAGE with no
                        // glyph after it adds no page.
                        maxpage = p;
                        x++;
                    } else {
                        // Command codes index TextCommand by ordinal.
                        ScriptDisassembler.TextCommand command = ScriptDisassembler.TextCommand.values()[c];
                        switch (command) {
                            case NEWLINE:
                                y += 2;
                                x = x_start;
                                break;
                            case UP:
                                y--;
                                break;
                            case DOWN:
                                y++;
                                break;
                            case LEFT:
                                x--;
                                break;
                            case RIGHT:
                                x++;
                                break;
                            case SPRITE:
                                // A sprite is stored in pixels, one row above the text line, and
                                // takes two cells of width.
                                sprites.add(new Sprite(0x00, 0x00, x * 8, (y - 1) * 8));
                                x += 2;
                                break;
                            case CURSOR:
                                // A cursor is placed one cell left of where the next glyph goes
                                // and does not move x; paint shows only the one picked by the
                                // cursor index.
                                cursors.add(new Sprite(0x3F, 0x02, (x - 1) * 8, y * 8));
                                break;
                            case PAGE:
                                // Box scripts stay on a single page, so PAGE is ignored for them;
                                // elsewhere it restarts at the first text position of the next
                                // page.
                                if (type != Type.BOX) {
                                    p++;
                                    x = x_start;
                                    y = y_start - scroll;
                                }
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                    if (p == page) {
                        // Its final value comes from the position after the shown page's last
                        // byte: the rows to scroll for that row to sit at y_end - 1. Example:
                        // y_end 17, scroll 0, y at 20 gives 20 - 17 + 0 + 1 = 4.
                        maxscroll = Math.max(0, y - y_end + scroll + 1);
                    }
                }
            }
            repaint();
        }

        private void drawBox(int x, int y, int w, int h)
        {
            // An empty box, such as the all-zero header of a new script, has no border to draw.
            if ((w <= 0) || (h <= 0))
                return;
            // Edges cover only the cells strictly between the corners, e.g. x + 1 to x + w - 2
            // along the top and bottom; the four corner cells are written after the loops.
            for (int x1 = x + 1; x1 + 1 < x + w; x1++) {
                data[y * width + x1] = (byte) 0xF8;
                data[(y + h - 1) * width + x1] = (byte) 0xFD;
            }
            for (int y1 = y + 1; y1 + 1 < y + h; y1++) {
                data[y1 * width + x] = (byte) 0xFA;
                data[y1 * width + x + w - 1] = (byte) 0xFB;
            }
            data[y * width + x] = (byte) 0xF7;
            data[y * width + x + w - 1] = (byte) 0xF9;
            data[(y + h - 1) * width + x] = (byte) 0xFC;
            data[(y + h - 1) * width + x + w - 1] = (byte) 0xFE;
        }

        public void paint(Graphics g) {
            // data is read row by row, matching the y * width + x layout draw writes; sprites go
            // on top of the glyphs, then at most one cursor, the selected one.
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    font.drawGlyph(g, 0xFF & data[index++], x * 8, y * 8);
                }
            }
            for (Sprite sprite : sprites) {
                npcgfx.draw(g, sprite.npc, sprite.frame, sprite.x, sprite.y);
            }
            if (cursor < cursors.size()) {
                Sprite sprite = cursors.get(cursor);
                npcgfx.draw(g, sprite.npc, sprite.frame, sprite.x, sprite.y);
            }
        }

        /**
         * Position is in pixels; npc and frame pick the image passed to RawNPCGraphics.draw.
         */
        private class Sprite {
            private int x;
            private int y;
            private int npc;
            private int frame;

            private Sprite(int npc, int frame, int x, int y) {
                this.npc = npc;
                this.frame = frame;
                this.x = x;
                this.y = y;
            }
        }

        private int bank;
        private Saga2 rom;
        private FontGraphics font;
        private RawNPCGraphics npcgfx;
        private byte[] data;
        private List<Sprite> sprites;
        private List<Sprite> cursors;
        private Script script;
        private BoxScript box;
        /**
         * Index into cursors of the one to show; when it is past the end of the list, no cursor is
         * drawn.
         */
        private int cursor;
        /**
         * Rows the text is shifted up; for box banks draw may rewrite it to follow the cursor.
         */
        private int scroll;
        /**
         * This and maxpage are the limits from the last draw, read by the outer
         * refreshSpinnerModels.
         */
        private int maxscroll;
        private int page;
        private int maxpage;
        private boolean border;
    }

    private int bank;
    private JComponent component;
    private Render render;
    private JSpinner scrollspinner;
    private SpinnerNumberModel scrollmodel;
    private JSpinner pagespinner;
    private SpinnerNumberModel pagemodel;
    private JSpinner cursorspinner;
    private SpinnerNumberModel cursormodel;
    private JCheckBox border;
}
