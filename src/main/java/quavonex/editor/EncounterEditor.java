/*
 * Shows every encounter of the loaded ROM in a list on the left and edits the selected one through
 * two property editors. The upper editor holds the encounter's two range choices, no-escape flags
 * and music values. A three-row slot list and a monster editor handle the selected slot. Selecting
 * an encounter runs updateSelection, which refreshes the encounter editor and swaps the slot
 * model's encounter. That in turn selects a slot and refreshes the slot editor. Commits repaint
 * the affected rows and forward the encounter to the registered name listeners. Nothing is listed
 * until setROM supplies a ROM.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.Encounter;
import quavonex.model.Monster;
import quavonex.model.Saga2;

public class EncounterEditor extends JPanel {

    /**
     * Lists one row per encounter while a ROM is set and none otherwise. Each row is the
     * encounter's index followed by the description the ROM gives for it.
     */
    private class EncounterListModel extends AbstractListModel<String> {

        private Saga2 rom = null;

        @Override
        public int getSize() {
            if (rom == null) {
                return 0;
            }
            else {
                return Encounter.COUNT;
            }
        }

        /**
         * Reads the ROM on every call rather than caching, so firing a change from changeIndex or
         * changeName is enough to show new text. Swing only asks for indexes below getSize, so rom
         * is non-null here.
         */
        @Override
        public String getElementAt(int index) {
            Encounter e = Encounter.get(rom, index);
            return index + ": " + e.getDescription(rom);
        }
        
        public void changeIndex(int i) {
            fireContentsChanged(this, i, i);
        }

        /**
         * Scans every encounter and fires one change per encounter that holds the monster in any
         * of its three slots; the break avoids a second event when two slots share it. Matching
         * uses ==, so only the same Monster object the slot returns counts.
         */
        public void changeName(Monster m) {
            for (int i = 0; i < getSize(); i++) {
                Encounter e = Encounter.get(rom, i);
                boolean changed = false;
                for (int j = 0; j < 3; j++) {
                    if (e.getSlot(j).getMonster(rom) == m) {
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    fireContentsChanged(this, i, i);
                }
            }
        }

        /**
         * Removal is fired with the old size before rom changes, and addition with the new size
         * after, so listeners always see counts that agree with getSize. Going from one ROM to
         * another fires both.
         */
        public void setROM(Saga2 r) {
            if (getSize() > 0) {
                fireIntervalRemoved(this, 0, getSize() - 1);
            }
            this.rom = r;
            if (getSize() > 0) {
                fireIntervalAdded(this, 0, getSize() - 1);
            }
        }

    }

    /**
     * Rows for the three slots of the current encounter, and none when no encounter is set. Each
     * row reads as slot, monster index and monster description, e.g. "1: 12: " followed by the
     * description.
     */
    private class SlotListModel extends AbstractListModel<String> {

        private Saga2 rom;
        private Encounter encounter;
        
        @Override
        public int getSize() {
            if (encounter == null) {
                return 0;
            }
            else {
                return 3;
            }
        }

        @Override
        public String getElementAt(int index) {
            Monster m = encounter.getSlot(index).getMonster(rom);
            return index + ": " + m.getIndex() + ": " + m.getDescription();
        }
        
        /**
         * Clearing the encounter keeps rows from being read against a different ROM;
         * updateSelection supplies the next one.
         */
        public void setROM(Saga2 r) {
            rom = r;
            setEncounter(null);
        }

        public void setEncounter(Encounter e) {
            if (encounter != e) {
                if (getSize() > 0) {
                    fireIntervalRemoved(this, 0, getSize() - 1);
                }
                encounter = e;
                if (getSize() > 0) {
                    fireIntervalAdded(this, 0, getSize() - 1);
                }
            }
        }

        public void changeIndex(int i) {
            fireContentsChanged(this, i, i);
        }

        /**
         * Unlike the encounter-level scan, this fires once for each matching slot, so two slots
         * holding the monster both repaint.
         */
        public void changeName(Monster m) {
            if ((rom != null) && (encounter != null)) {
                for (int i = 0; i < getSize(); i++) {
                    if (m == encounter.getSlot(i).getMonster(rom)) {
                        fireContentsChanged(this, i, i);
                    }
                }
            }
        }
    }

    public EncounterEditor() {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSelection(list.getSelectedIndex());
            }
        });

        // Labels each of the 0x20 range choices (indexes 0 to 31) as its index followed by its
        // three ranges. A range shows as a single number when low equals high, so ranges 2..4,
        // 5..5 and 6..9 at index 3 give "3: 2..4, 5, 6..9".
        ComboBoxEditor.Translator rangesTranslator = new ComboBoxEditor.Translator() {
            public String translate(Saga2 rom, int index) {
                StringBuilder b = new StringBuilder();
                b.append(index + ": ");
                for (int i = 0; i < 3; i++) {
                    if (i > 0) {
                        b.append(", ");
                    }
                    Encounter.Range r = Encounter.getRange(rom, index, i);
                    if (r.high == r.low) {
                        b.append(r.high);
                    }
                    else {
                        b.append(r.low + ".." + r.high);
                    }
                }
                return b.toString();
            }
            public int getSize(Saga2 rom) {
                return 0x20;
            }
        };

        // Shared by both range editors: it repaints the selected encounter row and then passes the
        // encounter on. nameListeners is assigned further down but is only read at commit time,
        // after the constructor has finished.
        PropertyInterfaceListener<Encounter> rangesListener = new PropertyInterfaceListener<Encounter>() {
            public void onCommit(Encounter obj) {
                int index = list.getSelectedIndex();
                if (index >= 0) {
                    model.changeIndex(index);
                }
                for (PropertyInterfaceListener<Encounter> l : nameListeners) {
                    l.onCommit(obj);
                }
            }
        };

        PropertyAdaptor[] adaptors = {
            new ComboBoxEditor<>("ranges (A): ", rangesTranslator, Encounter.propertyRanges(0)).addCommitListener(rangesListener),
            new ComboBoxEditor<>("ranges (B): ", rangesTranslator, Encounter.propertyRanges(1)).addCommitListener(rangesListener),
            new BooleanEditor<>("no escape (A): ", false, Encounter.propertyNoEscape(0)),
            new BooleanEditor<>("no escape (B): ", false, Encounter.propertyNoEscape(1)),
            new IntegerEditor<>("music (A): ", Encounter.propertyMusic(0)),
            new IntegerEditor<>("music (B): ", Encounter.propertyMusic(1)),
        };

        props = new PropertyEditor<>(null, null, adaptors);

        slotModel = new SlotListModel();
        slotlist = new JList<>(slotModel);
        slotlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        slotlist.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSlotSelection(slotlist.getSelectedIndex());
            }
        });

        nameListeners = new LinkedList<>();

        // A monster change alters both the encounter row and the slot row, so both are repainted
        // before the owning encounter goes to the name listeners.
        PropertyInterfaceListener<Encounter.Slot> slotListener = new PropertyInterfaceListener<Encounter.Slot>() {
            public void onCommit(Encounter.Slot obj) {
                int lindex = list.getSelectedIndex();
                if (lindex >= 0) {
                    model.changeIndex(lindex);
                }
                slotModel.changeIndex(obj.getIndex());
                for (PropertyInterfaceListener<Encounter> l : nameListeners) {
                    l.onCommit(obj.getEncounter());
                }
            }
        };
        
        PropertyAdaptor[] slotadaptors = {
            new IntegerEditor<>("monster: ", Encounter.propertySlot()).addCommitListener(slotListener),
        };
        slotprops = new PropertyEditor<>(null, null, slotadaptors);
        
        setLayout(new BorderLayout());
        JScrollPane listscroll = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listscroll.setPreferredSize(new Dimension(440, 200));
        add(listscroll, BorderLayout.BEFORE_LINE_BEGINS);
        JPanel center = new JPanel();
        center.add(props);
        JScrollPane slotscroll = new JScrollPane(slotlist, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        slotscroll.setPreferredSize(new Dimension(145, 200));
        center.add(slotscroll);
        center.add(slotprops);
        
        add(center, BorderLayout.CENTER);
    }
    
    /**
     * Pending edits are committed first so they land in the ROM being left. rom is assigned before
     * row 0 is selected, because that selection runs updateSelection, which reads rom. With a null
     * ROM the lists stay empty and nothing is selected.
     */
    public void setROM(Saga2 r) {
        props.commit();
        slotprops.commit();
        model.setROM(r);
        slotModel.setROM(r);
        props.setROM(r);
        rom = r;
        if (model.getSize() > 0) {
            list.setSelectedIndex(0);
        }
    }
    
    public PropertyInterfaceListener<Monster> getMonsterNameListener() {
        return new PropertyInterfaceListener<Monster>() {
            public void onCommit(Monster obj) {
                model.changeName(obj);
                slotModel.changeName(obj);
            }
        };
    }

    public void addEncounterNameListener(PropertyInterfaceListener<Encounter> l) {
        nameListeners.add(l);
    }

    /**
     * An index of -1 or a missing ROM gives a null encounter, which empties the slot list. If no
     * slot is selected after the swap, slot 0 is picked so the slot editor has a slot whenever an
     * encounter is chosen.
     */
    private void updateSelection(int index) {
        Encounter e = null;
        if ((rom != null) && (index >= 0) && (index < Encounter.COUNT)) {
            e = Encounter.get(rom, index);
        }
        props.refresh(e);
        slotModel.setEncounter(e);
        if ((slotlist.getSelectedIndex() == -1) && (slotModel.getSize() > 0)) {
            slotlist.setSelectedIndex(0);
        }
    }

    /**
     * Takes the encounter from the slot model so the slot comes from the same encounter the rows
     * show.
     */
    private void updateSlotSelection(int index) {
        Encounter e = slotModel.encounter;
        Encounter.Slot s = null;
        if ((e != null) && (index >= 0) && (index < 3)) {
            s = e.getSlot(index);
        }
        slotprops.refresh(s);
    }
    
    private Saga2 rom = null;
    /**
     * Field initializers run before the constructor body, so model and list already exist when the
     * constructor attaches the selection listener. The other fields are assigned in the
     * constructor.
     */
    private EncounterListModel model = new EncounterListModel();
    private SlotListModel slotModel;
    private JList<String> list = new JList<>(model);
    private JList<String> slotlist;

    private PropertyEditor<Encounter> props;
    private PropertyEditor<Encounter.Slot> slotprops;
    private List<PropertyInterfaceListener<Encounter>> nameListeners;
}
