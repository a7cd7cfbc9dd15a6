/*
 * Lists the encounter sets of the loaded ROM by index. Choosing one fills a slot list with
 * EncounterSet.LENGTH rows, each showing its chance out of 256 and the encounter it points at. The
 * selected slot is edited through a property editor with the encounter number and the B flag. A
 * commit repaints only the edited row. The listeners handed out for monster and encounter commits
 * repaint the slot rows that refer to the changed object. The set itself has no editable
 * properties here; setROM fills the list and selects the first set.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.Encounter;
import quavonex.model.EncounterSet;
import quavonex.model.Monster;
import quavonex.model.Saga2;

public class EncounterSetEditor extends JPanel {

    /**
     * Rows show only the set index, so no edit ever requires them to be repainted.
     */
    private class EncounterSetListModel extends AbstractListModel<String> {

        private Saga2 rom = null;

        @Override
        public int getSize() {
            if (rom == null) {
                return 0;
            }
            else {
                return EncounterSet.COUNT;
            }
        }

        @Override
        public String getElementAt(int index) {
            return String.valueOf(index);
        }
        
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
     * Rows for the slots of the chosen set, and none while no set is chosen.
     */
    private class SlotListModel extends AbstractListModel<String> {

        private Saga2 rom;
        private EncounterSet set;
        
        @Override
        public int getSize() {
            if (set == null) {
                return 0;
            }
            else {
                return EncounterSet.LENGTH;
            }
        }

        @Override
        public String getElementAt(int index) {
            EncounterSet.Slot s = set.getSlot(index);
            Encounter e = s.getEncounter(rom);
            return index + " (" + EncounterSet.getChance(rom, index) + "/256): " + e.getIndex() + ": " + e.getDescription(rom, s.getEncounterOffset(rom));
        }
        
        /**
         * Drops the current set so rows are never built from one ROM's set against another ROM.
         */
        public void setROM(Saga2 r) {
            rom = r;
            setEncounterSet(null);
        }

        /**
         * Fires nothing when the same set is chosen again. Otherwise it removes the old rows and
         * adds the new ones, with sizes that agree with getSize at each step.
         */
        public void setEncounterSet(EncounterSet s) {
            if (set != s) {
                if (getSize() > 0) {
                    fireIntervalRemoved(this, 0, getSize() - 1);
                }
                set = s;
                if (getSize() > 0) {
                    fireIntervalAdded(this, 0, getSize() - 1);
                }
            }
        }

        public void changeIndex(int i) {
            fireContentsChanged(this, i, i);
        }

        /**
         * Repaints each slot whose encounter holds the monster in any of its three slots; the
         * break keeps it to one event per row.
         */
        public void changeName(Monster m) {
            if ((rom != null) && (set != null)) {
                for (int i = 0; i < getSize(); i++) {
                    Encounter e = set.getSlot(i).getEncounter(rom);
                    for (int j = 0; j < 3; j++) {
                        if (m == e.getSlot(j).getMonster(rom)) {
                            fireContentsChanged(this, i, i);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Does not test set itself, because with no set getSize is 0 and the loop never runs.
         * Every slot pointing at the encounter is repainted.
         */
        public void changeName(Encounter e) {
            if ((rom != null) && (e != null)) {
                for (int i = 0; i < getSize(); i++) {
                    if (e == set.getSlot(i).getEncounter(rom)) {
                        fireContentsChanged(this, i, i);
                    }
                }
            }
        }
    }

    public EncounterSetEditor() {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSelection(list.getSelectedIndex());
            }
        });
        
        slotModel = new SlotListModel();
        slotlist = new JList<>(slotModel);
        slotlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        slotlist.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSlotSelection(slotlist.getSelectedIndex());
            }
        });

        // Changing a slot's encounter or its B flag alters only that row's text, so only that row
        // is repainted.
        PropertyInterfaceListener<EncounterSet.Slot> slotListener = new PropertyInterfaceListener<EncounterSet.Slot>() {
            public void onCommit(EncounterSet.Slot obj) {
                slotModel.changeIndex(obj.getIndex());
            }
        };
        
        PropertyAdaptor[] slotadaptors = {
            new IntegerEditor<>("encounter: ", EncounterSet.propertySlotEncounter()).addCommitListener(slotListener),
            new BooleanEditor<>("B: ", false, EncounterSet.propertySlotOffsetFlag()).addCommitListener(slotListener),
        };
        slotprops = new PropertyEditor<>(null, null, slotadaptors);
        
        setLayout(new BorderLayout());
        JScrollPane listscroll = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listscroll.setPreferredSize(new Dimension(45, 200));
        add(listscroll, BorderLayout.BEFORE_LINE_BEGINS);
        JPanel center = new JPanel();
        JScrollPane slotscroll = new JScrollPane(slotlist, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        slotscroll.setPreferredSize(new Dimension(310, 200));
        center.add(slotscroll);
        center.add(slotprops);
        
        add(center, BorderLayout.CENTER);
    }
    
    /**
     * rom is stored before row 0 is selected, because the selection handler reads it.
     */
    public void setROM(Saga2 r) {
        model.setROM(r);
        slotModel.setROM(r);
        rom = r;
        if (model.getSize() > 0) {
            list.setSelectedIndex(0);
        }
    }
    
    public PropertyInterfaceListener<Monster> getMonsterNameListener() {
        return new PropertyInterfaceListener<Monster>() {
            public void onCommit(Monster obj) {
                slotModel.changeName(obj);
            }
        };
    }

    /**
     * Repaints the slot rows that use a committed encounter, since their descriptions come from
     * it.
     */
    public PropertyInterfaceListener<Encounter> getEncounterNameListener() {
        return new PropertyInterfaceListener<Encounter>() {
            public void onCommit(Encounter obj) {
                slotModel.changeName(obj);
            }
        };
    }

    /**
     * A missing ROM or an index of -1 gives a null set, which clears the slot list. When no slot
     * is selected afterwards, slot 0 of the new set is picked.
     */
    private void updateSelection(int index) {
        EncounterSet s = null;
        if ((rom != null) && (index >= 0) && (index < EncounterSet.COUNT)) {
            s = EncounterSet.get(rom, index);
        }
        slotModel.setEncounterSet(s);
        if ((slotlist.getSelectedIndex() == -1) && (slotModel.getSize() > 0)) {
            slotlist.setSelectedIndex(0);
        }
    }

    /**
     * Reads the set from the slot model so the slot matches the rows shown; indexes outside 0 to
     * LENGTH-1 give a null slot.
     */
    private void updateSlotSelection(int index) {
        EncounterSet s = slotModel.set;
        EncounterSet.Slot e = null;
        if ((s != null) && (index >= 0) && (index < EncounterSet.LENGTH)) {
            e = s.getSlot(index);
        }
        slotprops.refresh(e);
    }
    
    private Saga2 rom = null;
    private EncounterSetListModel model = new EncounterSetListModel();
    private SlotListModel slotModel;
    private JList<String> list = new JList<>(model);
    private JList<String> slotlist;
    private PropertyEditor<EncounterSet.Slot> slotprops;
}
