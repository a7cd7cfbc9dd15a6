/*
 * Builds the monster editing panel. A list of monsters drives a property grid, a list of the
 * chosen monster's inventory slots, a one-field slot editor and a label that reports space use.
 * Picking a monster runs updateSelection, which loads it into the grid, swaps the inventory model,
 * selects the first slot and updates the space label. Picking a slot runs updateInvSelection. The
 * slot buttons change the Monster first and then tell the list model, so each model event sees the
 * new slot count. setROM must be called before any data is shown, since every model stays empty
 * while the rom is null.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.Item;
import quavonex.model.Monster;
import quavonex.model.Saga2;

@SuppressWarnings("serial")
public class MonsterEditor extends JPanel {
	/**
	 * Kept so updateSelection can fetch monsters; it stays null until setROM, and while null every
	 * selection loads nothing.
	 */
	private Saga2 rom = null;
	private MonsterListModel model = new MonsterListModel();
	private InventoryListModel inventoryModel;
	private JList<String> list = new JList<>(model);
	private JList<String> invlist;
	private PropertyEditor<Monster> props;
	private PropertyEditor<Monster.InventorySlot> invprops;
	private MonsterSpaceMonitor monitor;
	private PropertyAdaptor<Monster> nameAdaptor;

	public MonsterEditor() {
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Called on every selection event, including the ones the list fires while its
				// model is being cleared or refilled.
				updateSelection(list.getSelectedIndex());
			}
		});
		// Formats each size choice as its number and its dimensions times 8. For example, a size
		// with x = 4 and y = 2 at value 3 reads "3: 32x16".
		ComboBoxEditor.Translator monsterSizeTranslator = new ComboBoxEditor.Translator() {
			@Override
			public String translate(Saga2 rom, int value) {
				Monster.MonsterGfxSize size = Monster.getMonsterGfxSize(rom, value);
				return (new StringBuilder())
				.append(value).append(": ")
				.append(size.x * 8).append("x").append(size.y * 8)
				.toString();
			}

			@Override
			public int getSize(Saga2 rom) {
				return Monster.MONSTER_GFX_SIZE_COUNT;
			}
		};
		// Formats each gold choice as its number followed by the value it maps to, read from the
		// rom.
		ComboBoxEditor.Translator goldTranslator = new ComboBoxEditor.Translator() {
			@Override
			public String translate(Saga2 rom, int value) {
				Monster.GoldValue gold = Monster.getGoldValue(rom, value);
				return (new StringBuilder())
				.append(value).append(": ")
				.append(gold.value)
				.toString();
			}

			@Override
			public int getSize(Saga2 rom) {
				return Monster.GOLD_COUNT;
			}
		};
		// After a name commit, tells the list model to redraw the selected row, so its description
		// is read again from the Monster.
		PropertyInterfaceListener<Monster> nameListener = new PropertyInterfaceListener<Monster>() {
			@Override
			public void onCommit(Monster obj) {
				int selected = list.getSelectedIndex();
				if (selected >= 0) {
					model.changeName(selected);
				}
			}
		};
		// Kept in a field so addMonsterNameListener can attach more listeners to the name editor
		// after construction.
		nameAdaptor = new StringEditor<Monster>("name: ", Monster.propertyName())
		.addCommitListener(nameListener);
		// Java cannot create an array of a generic type, so the array is typed with a wildcard and
		// then cast to the Monster type below. The cast holds only because every entry here is
		// built for Monster.
		PropertyAdaptor<?>[] adaptors = {
			nameAdaptor,
			new IntegerEditor<Monster>("type: ",
						   Monster.propertyType()),
			new IntegerEditor<Monster>("hp: ", 5,
						   Monster.propertyHP()),
			new IntegerEditor<Monster>("str: ",
						   Monster.propertyStr()),
			new IntegerEditor<Monster>("agl: ",
						   Monster.propertyAgl()),
			new IntegerEditor<Monster>("mana: ",
						   Monster.propertyMana()),
			new IntegerEditor<Monster>("def: ",
						   Monster.propertyDef()),
			new ComboBoxEditor<Monster>("gfx region: ", monsterSizeTranslator,
						    Monster.propertyMonsterGfxSize()),
			new IntegerEditor<Monster>("gfx index: ",
						   Monster.propertyMonsterGfx()),
			new IntegerEditor<Monster>("npc gfx: ",
						   Monster.propertyNpcGfx()),
			new ComboBoxEditor<Monster>("gold: ", goldTranslator,
						    Monster.propertyGoldDrop()),
			new IntegerEditor<Monster>("family: ",
						   Monster.propertyFamily()),
			new IntegerEditor<Monster>("species: ",
						   Monster.propertySpecies()),
			new BooleanEditor<Monster>("meat: ", false,
						   Monster.propertyMeatFlag()),
			new BooleanEditor<Monster>("common drop: ", false,
						   Monster.propertyCommonDropFlag()),
			new BooleanEditor<Monster>("rare drop: ", false,
						   Monster.propertyRareDropFlag()),
			new IntegerEditor<Monster>("level: ",
						   Monster.propertyLevel()),
			new IntegerEditor<Monster>("AI: ",
						   Monster.propertyAI())
		};
		@SuppressWarnings("unchecked")
		PropertyAdaptor<Monster>[] monsterAdaptors = (PropertyAdaptor<Monster>[]) adaptors;
		// The grid starts with no object; it shows nothing until refresh is given a monster.
		props = new PropertyEditor<Monster>(null, null, monsterAdaptors);

		inventoryModel = new InventoryListModel();
		invlist = new JList<>(inventoryModel);
		invlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		invlist.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateInvSelection(invlist.getSelectedIndex());
			}
		});
		// Adds a slot only while the monster is under INVENTORY_LIMIT. The model event must follow
		// addInventorySlot, because addSlot takes the new last index from the grown size.
		JButton addInventoryButton = new JButton(
				new AbstractAction("New Slot") {
					@Override
					public void actionPerformed(ActionEvent e) {
						Monster monster = inventoryModel.monster;
						if (monster != null) {
							if (monster.getInventorySize() < Monster.INVENTORY_LIMIT) {
								monster.addInventorySlot();
								inventoryModel.addSlot();
								monitor.update(monster);
							}
						}
					}
				});
		// Deletes only while the monster has at least two slots, so one always remains. The
		// selection then stays on the same index or moves to the new last slot. For example,
		// deleting slot 2 of 3 leaves 2 slots and selects slot 1.
		JButton deleteInventoryButton = new JButton(
				new AbstractAction("Delete Slot") {
					@Override
					public void actionPerformed(ActionEvent e) {
						Monster monster = inventoryModel.monster;
						int selection = invlist.getSelectedIndex();
						if (monster != null && monster.getInventorySize() >= 2) {
							if (selection >= 0 && selection < monster.getInventorySize()) {
								monster.deleteInventorySlot(selection);
								inventoryModel.deleteSlot(selection);
								if (selection < monster.getInventorySize()) {
									invlist.setSelectedIndex(selection);
								} else {
									invlist.setSelectedIndex(monster.getInventorySize() - 1);
								}
								monitor.update(monster);
							}
						}
					}
				});
		// Redraws the slot's row after its item number changes, so the row shows the new item.
		PropertyInterfaceListener<Monster.InventorySlot> invSlotListener = new PropertyInterfaceListener<Monster.InventorySlot>() {
			@Override
			public void onCommit(Monster.InventorySlot obj) {
				inventoryModel.refreshItem(obj.getIndex());
			}
		};
		PropertyAdaptor<?>[] invadaptors = {
			new IntegerEditor<Monster.InventorySlot>("item: ", Monster.propertyInvSlot())
			.addCommitListener(invSlotListener)
		};
		@SuppressWarnings("unchecked")
		PropertyAdaptor<Monster.InventorySlot>[] inventoryAdaptors = (PropertyAdaptor<Monster.InventorySlot>[]) invadaptors;
		invprops = new PropertyEditor<Monster.InventorySlot>(null, null, inventoryAdaptors);

		monitor = new MonsterSpaceMonitor();

		setLayout(new BorderLayout());
		// The vertical scroll bar is always shown and the horizontal one never, so the list keeps
		// its fixed width.
		JScrollPane listscroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		listscroll.setPreferredSize(new Dimension(120, 200));
		add(listscroll, BorderLayout.BEFORE_LINE_BEGINS);
		JPanel center = new JPanel();
		center.add(props);
		JScrollPane invscroll = new JScrollPane(invlist, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		invscroll.setPreferredSize(new Dimension(145, 200));
		center.add(invscroll);
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.PAGE_AXIS));
		buttons.add(addInventoryButton);
		buttons.add(deleteInventoryButton);
		center.add(buttons);
		center.add(invprops);
		add(center, BorderLayout.CENTER);
		JPanel footer = new JPanel();
		footer.add(monitor.getEditorComponent());
		add(footer, BorderLayout.PAGE_END);
	}

	/**
	 * Pending edits are committed first so they reach the current monster before the models are
	 * switched. After that, the first monster is selected, which loads it through updateSelection.
	 */
	public void setROM(Saga2 rom) {
		props.commit();
		model.setROM(rom);
		inventoryModel.setROM(rom);
		props.setROM(rom);
		monitor.setROM(rom);
		this.rom = rom;
		if (model.getSize() > 0) {
			list.setSelectedIndex(0);
		}
	}

	/**
	 * The returned listener redraws every inventory row that holds the committed item, so a
	 * renamed item shows up here too.
	 */
	public PropertyInterfaceListener<Item> getItemNameListener() {
		return new PropertyInterfaceListener<Item>() {
			@Override
			public void onCommit(Item obj) {
				inventoryModel.refreshItem(obj);
			}
		};
	}

	/**
	 * Any index outside 0 to 0xFF, a missing rom or a cleared selection yields null. A null clears
	 * the grid, the inventory list and the current-monster count.
	 */
	private void updateSelection(int index) {
		Monster monster = null;
		if (rom != null && index >= 0 && index < 0x100) {
			monster = Monster.get(rom, index);
		}
		props.refresh(monster);
		inventoryModel.setMonster(monster);
		// A slot is picked only when none is selected, so the slot editor is filled through
		// updateInvSelection.
		if (invlist.getSelectedIndex() == -1 && inventoryModel.getSize() > 0) {
			invlist.setSelectedIndex(0);
		}
		monitor.update(monster);
	}

	private void updateInvSelection(int index) {
		Monster monster = inventoryModel.monster;
		Monster.InventorySlot slot = null;
		// Bounds are checked against INVENTORY_CAPACITY; a cleared selection of -1 gives a null
		// slot and empties the slot editor.
		if (monster != null && index >= 0 && index < Monster.INVENTORY_CAPACITY) {
			slot = monster.getInventorySlot(index);
		}
		invprops.refresh(slot);
	}

	public void addMonsterNameListener(PropertyInterfaceListener<Monster> listener) {
		nameAdaptor.addCommitListener(listener);
	}

	/**
	 * Each row reads "index: description", built from the Monster when drawn, so the list holds no
	 * copies of the text.
	 */
	private class MonsterListModel extends AbstractListModel<String> {
		private Saga2 rom;

		public MonsterListModel() {
		}

		@Override
		public int getSize() {
			if (rom == null) {
				return 0;
			} else {
				return Monster.COUNT;
			}
		}

		@Override
		public String getElementAt(int index) {
			Monster m = Monster.get(rom, index);
			return (new StringBuilder()).append(index).append(": ").append(m.getDescription()).toString();
		}

		public void changeName(int listIndex) {
			fireContentsChanged(this, listIndex, listIndex);
		}

		/**
		 * Removes the old rows, swaps the rom, then adds the new rows, so the list never holds
		 * rows from both roms at once.
		 */
		public void setROM(Saga2 rom) {
			if (getSize() > 0) {
				fireIntervalRemoved(this, 0, getSize() - 1);
			}
			this.rom = rom;
			if (getSize() > 0) {
				fireIntervalAdded(this, 0, getSize() - 1);
			}
		}
	}

	/**
	 * Each row reads "slot: item index: description". The row count comes from the current
	 * monster, so it is empty while no monster is set.
	 */
	private class InventoryListModel extends AbstractListModel<String> {
		private Saga2 rom;
		private Monster monster;

		public InventoryListModel() {
		}

		@Override
		public int getSize() {
			if (monster == null) {
				return 0;
			} else {
				return monster.getInventorySize();
			}
		}

		@Override
		public String getElementAt(int index) {
			// This goes through rom to find the item, so rows can only be drawn after setROM.
			Item item = monster.getInventorySlot(index).getItem(rom);
			return (new StringBuilder()).append(index).append(": ")
				.append(item.getIndex())
				.append(": ").append(item.getDescription())
				.toString();
		}

		public void setROM(Saga2 rom) {
			this.rom = rom;
			// A new rom clears the monster, so no slot rows stay from the old rom.
			setMonster(null);
		}

		public void setMonster(Monster monster) {
			// Events fire only when the monster object itself changes; giving the same monster
			// again keeps the list and its selection.
			if (this.monster != monster) {
				if (getSize() > 0) {
					fireIntervalRemoved(this, 0, getSize() - 1);
				}
				this.monster = monster;
				if (getSize() > 0) {
					fireIntervalAdded(this, 0, getSize() - 1);
				}
			}
		}

		public void refreshItem(int index) {
			fireContentsChanged(this, index, index);
		}

		/**
		 * Compares by identity, so only slots that resolve to this very Item object are redrawn.
		 * More than one row can fire.
		 */
		public void refreshItem(Item item) {
			if (rom != null && monster != null) {
				for (int i = 0; i < getSize(); ++i) {
					if (item == monster.getInventorySlot(i).getItem(rom)) {
						fireContentsChanged(this, i, i);
					}
				}
			}
		}

		public void addSlot() {
			fireIntervalAdded(this, getSize() - 1, getSize() - 1);
		}

		public void deleteSlot(int index) {
			fireIntervalRemoved(this, index, index);
		}
	}

	/**
	 * Shows the rom's used and total monster space, with the space left turning red once it drops
	 * below zero. For example, used 104 of 100 shows "-4 remaining" in red.
	 */
	public class MonsterSpaceMonitor {
		private Saga2 rom = null;
		private JLabel label = new JLabel();

		public MonsterSpaceMonitor() {
			update(null);
		}

		public JComponent getEditorComponent() {
			return label;
		}

		public void update(Monster monster) {
			int used = 0;
			int total = 0;
			int remaining = 0;
			int current = 0;
			if (rom != null) {
				// Read again on every update, so after a slot is added or deleted the figure
				// follows the rom.
				used = Monster.getSize(rom);
				total = Monster.getMaxSize(rom);
				remaining = total - used;
				if (monster != null) {
					current = monster.getInventorySize();
				}
			}
			Color color = Color.BLACK;
			if (remaining < 0) {
				color = Color.RED;
			}
			String text = (new StringBuilder())
				.append("used: ").append(used)
				.append(" / ").append(total)
				.append(" (").append(remaining)
				.append(" remaining); current monster: ")
				.append(current).append(" bytes")
				.toString();
			label.setText(text);
			label.setForeground(color);
		}

		public void setROM(Saga2 rom) {
			this.rom = rom;
			// Refreshes the label right away with no current monster, since the old one belongs to
			// the previous rom.
			update(null);
		}
	}
}
