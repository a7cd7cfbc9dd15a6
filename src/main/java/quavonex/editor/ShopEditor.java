/*
 * Edits which item each slot of the ROM's shops holds. Picking a shop in the left list loads it
 * into the inventory list, picking a slot there loads it into a one-field property editor, and a
 * commit in that editor redraws the edited row. getItemNameListener hands other editors a listener
 * that redraws each row showing an item they changed.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.Item;
import quavonex.model.Saga2;
import quavonex.model.Shop;
import quavonex.model.Shop.InventorySlot;

public class ShopEditor extends JPanel {
    public ShopEditor() {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateSelection(list.getSelectedIndex());
                }
            });

        inventoryModel = new InventoryListModel();
        invlist = new JList<String>(inventoryModel);
        invlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        invlist.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateInvSelection(invlist.getSelectedIndex());
                }
            });

        PropertyInterfaceListener<InventorySlot> invSlotListener =
            new PropertyInterfaceListener<InventorySlot>() {
                public void onCommit(InventorySlot obj) {
                    // Only the edited slot's row is redrawn, found by the slot's own index.
                    inventoryModel.refreshItem(obj.getIndex());
                }
            };
        PropertyAdaptor<InventorySlot>[] invadaptors = new PropertyAdaptor[] {
            new IntegerEditor<InventorySlot>("item: ", Shop.propertyInvSlot())
            .addCommitListener(invSlotListener),
        };
        invprops = new PropertyEditor<InventorySlot>(null, null, invadaptors);

        setLayout(new BorderLayout());
        JScrollPane listscroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        listscroll.setPreferredSize(new Dimension(120, 200));
        add(listscroll, BorderLayout.LINE_START);
        JPanel center = new JPanel();
        JScrollPane invscroll = new JScrollPane(invlist, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        invscroll.setPreferredSize(new Dimension(145, 200));
        center.add(invscroll);
        center.add(invprops);
        add(center, BorderLayout.CENTER);
    }

    public void setROM(Saga2 rom) {
        model.setROM(rom);
        inventoryModel.setROM(rom);
        this.rom = rom;
        // Selecting row 0 runs updateSelection, which loads the first shop and, through it, its
        // first slot.
        if (model.getSize() > 0) {
            list.setSelectedIndex(0);
        }
    }

    public PropertyInterfaceListener<Item> getItemNameListener() {
        return new PropertyInterfaceListener<Item>() {
            public void onCommit(Item obj) {
                inventoryModel.refreshItem(obj);
            }
        };
    }

    private void updateSelection(int index) {
        Shop shop = null;
        // With no ROM or an index outside 0..255, including -1 for no selection, shop stays null
        // and the inventory list empties.
        if ((rom != null) && (index >= 0) && (index < 0x100)) {
            shop = Shop.get(rom, index);
        }
        inventoryModel.setShop(shop);
        // Switching shops removes and re-adds every inventory row, which can clear the inventory
        // selection; picking row 0 again loads the new shop's first slot into the editor.
        if ((invlist.getSelectedIndex() == -1) && (inventoryModel.getSize() > 0)) {
            invlist.setSelectedIndex(0);
        }
    }

    private void updateInvSelection(int index) {
        Shop shop = inventoryModel.shop;
        InventorySlot slot = null;
        // No shop, or a slot index outside 0..15, hands null to the property editor.
        if ((shop != null) && (index >= 0) && (index < 16)) {
            slot = shop.getInventorySlot(index);
        }
        invprops.refresh(slot);
    }

    private class ShopListModel extends AbstractListModel<String> {
        public int getSize() {
            if (rom != null) {
                return Shop.COUNT;
            } else {
                return 0;
            }
        }

        public String getElementAt(int index) {
            return String.valueOf(index);
        }

        public void setROM(Saga2 rom) {
            // Rows are reported removed while the old ROM still sets the size, then added after
            // the swap, so the list sees the count change in two consistent steps.
            if (getSize() > 0) {
                fireIntervalRemoved(this, 0, getSize() - 1);
            }
            this.rom = rom;
            if (getSize() > 0) {
                fireIntervalAdded(this, 0, getSize() - 1);
            }
        }

        private Saga2 rom;
    }

    private class InventoryListModel extends AbstractListModel<String> {
        public int getSize() {
            if (shop != null) {
                return Shop.LENGTH;
            } else {
                return 0;
            }
        }

        public String getElementAt(int index) {
            // Each row shows the slot number, the item's index and its description, separated by
            // ": ".
            Item item = shop.getInventorySlot(index).getItem(rom);
            return new StringBuilder()
                .append(index)
                .append(": ")
                .append(item.getIndex())
                .append(": ")
                .append(item.getDescription())
                .toString();
        }

        public void setROM(Saga2 rom) {
            this.rom = rom;
            setShop(null);
        }

        public void setShop(Shop shop) {
            // Reselecting the same shop fires no events, so the list keeps its rows and selection.
            if (this.shop != shop) {
                if (getSize() > 0) {
                    fireIntervalRemoved(this, 0, getSize() - 1);
                }
                this.shop = shop;
                if (getSize() > 0) {
                    fireIntervalAdded(this, 0, getSize() - 1);
                }
            }
        }

        public void refreshItem(int index) {
            fireContentsChanged(this, index, index);
        }

        public void refreshItem(Item item) {
            // Without a ROM or shop the list has no rows to redraw.
            if ((rom == null) || (shop == null)) {
                return;
            }
            for (int index = 0; index < getSize(); index++) {
                // Items are matched by identity, and every slot holding that item is redrawn,
                // since one item can fill several slots.
                if (item == shop.getInventorySlot(index).getItem(rom)) {
                    fireContentsChanged(this, index, index);
                }
            }
        }

        private Saga2 rom;
        private Shop shop;
    }

    private Saga2 rom = null;
    private ShopListModel model = new ShopListModel();
    private InventoryListModel inventoryModel;
    private JList<String> list = new JList<String>(model);
    private JList<String> invlist;
    private PropertyEditor<InventorySlot> invprops;
}
