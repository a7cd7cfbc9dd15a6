package quavonex.editor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.Item;
import quavonex.model.Saga2;

public class ItemEditor
{
	private class ItemBankEditor extends JPanel
	{
		private class ItemListModel extends AbstractListModel<String>
		{
			private Saga2 rom;
			private Item.Type type;

			public ItemListModel(Item.Type type)
			{
				this.type = type;
			}

			@Override
			public int getSize()
			{
				if(rom == null)
				{
					return 0;
				}

				switch(type)
				{
				case ITEM:
					return Item.ITEM_COUNT;

				case ABILITY:
					return Item.ABILITY_COUNT;

				case MAGI:
					return Item.MAGI_COUNT;

				case SPECIAL:
					return Item.SPECIAL_COUNT;

				default:
					throw new IllegalStateException();
				}
			}

			@Override
			public String getElementAt(int index)
			{
				Item item = Item.get(rom, type, index);
				return item.getIndex() + ": " + item.getDescription();
			}

			public void changeName(int index)
			{
				fireContentsChanged(this, index, index);
			}

			public void setROM(Saga2 rom)
			{
				if(getSize() > 0)
				{
					fireIntervalRemoved(this, 0, getSize() - 1);
				}

				this.rom = rom;

				if(getSize() > 0)
				{
					fireIntervalAdded(this, 0, getSize() - 1);
				}
			}
		}

		public ItemBankEditor(Item.Type type)
		{
			model = new ItemListModel(type);
			list  = new JList<String>(model);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					updateSelection(list.getSelectedIndex());
				}
			});

			// Parameter 2 changed:
			// refresh parameter 2 and the element and stat bonus editors
			List<PropertyAdaptor<Item>> parameter2Adaptors = new LinkedList<PropertyAdaptor<Item>>();
			PropertyInterfaceListener<Item> parameter2Listener = new PropertyInterfaceListener<Item>()
			{
				@Override
				public void onCommit(Item obj)
				{
					for(PropertyAdaptor<Item> adaptor : parameter2Adaptors)
					{
						adaptor.refresh();
					}
				}
			};

			// Resist or weakness flag changed:
			// refresh the element flag editors
			List<PropertyAdaptor<Item>> element2Adaptors = new LinkedList<PropertyAdaptor<Item>>();
			PropertyInterfaceListener<Item> element2Listener = new PropertyInterfaceListener<Item>()
			{
				@Override
				public void onCommit(Item obj)
				{
					for(PropertyAdaptor<Item> adaptor : element2Adaptors)
					{
						adaptor.refresh();
					}
				}
			};

			// Stat bonus flag changed:
			// refresh the stat bonus editors
			List<PropertyAdaptor<Item>> statBonusAdaptors = new LinkedList<PropertyAdaptor<Item>>();
			PropertyInterfaceListener<Item> statBonusListener = new PropertyInterfaceListener<Item>()
			{
				@Override
				public void onCommit(Item obj)
				{
					for(PropertyAdaptor<Item> adaptor : statBonusAdaptors)
					{
						adaptor.refresh();
					}
				}
			};

			props = new LinkedList<PropertyEditor<Item>>();

			PropertyInterfaceListener<Item> listNameListener = new PropertyInterfaceListener<Item>()
			{
				@Override
				public void onCommit(Item obj)
				{
					int selected = list.getSelectedIndex();
					if(selected >= 0)
					{
						model.changeName(selected);
					}
				}
			};

			PropertyAdaptor<Item> parameter2Adaptor = new IntegerEditor<Item>("parameter 2: ", Item.propertyParameter2())
				.addCommitListener(parameter2Listener);

			nameAdaptor = new StringEditor<Item>("name: ", Item.propertyName())
				.addCommitListener(listNameListener);

			PropertyAdaptor<Item>[] mainAdaptors = new PropertyAdaptor[]
			{
				nameAdaptor,
				new IntegerEditor<Item>("script: ", Item.propertyScript()),
				new IntegerEditor<Item>("parameter: ", Item.propertyParameter()),
				parameter2Adaptor,
				new IntegerEditor<Item>("animation: ", Item.propertyAnimation()),
				new IntegerEditor<Item>("sound: ", Item.propertySound()),
				new IntegerEditor<Item>("uses: ", Item.propertyUses()),
				new IntegerEditor<Item>("price: ", 7, Item.propertyPrice())
			};
			parameter2Adaptors.add(parameter2Adaptor);
			props.add(new PropertyEditor<Item>(null, null, mainAdaptors));

			PropertyAdaptor<Item>[] battleAdaptors = new PropertyAdaptor[]
			{
				new BooleanEditor<Item>("battle: ", false, Item.propertyStatFlag(Item.StatFlag.BATTLE)),
				new BooleanEditor<Item>("menu: ", false, Item.propertyStatFlag(Item.StatFlag.MENU)),
				new BooleanEditor<Item>("no unequip: ", false, Item.propertyStatFlag(Item.StatFlag.NO_UNEQUIP)),
				new BooleanEditor<Item>("flag 4: ", false, Item.propertyStatFlag(Item.StatFlag.FLAG4)),
				new BooleanEditor<Item>("target all: ", false, Item.propertyStatFlag(Item.StatFlag.TARGET_ALL)),
				new BooleanEditor<Item>("target enemy: ", false, Item.propertyStatFlag(Item.StatFlag.TARGET_ENEMY)),
				new BooleanEditor<Item>("flag 7: ", false, Item.propertyStatFlag(Item.StatFlag.FLAG7)),
				new BooleanEditor<Item>("melee: ", false, Item.propertyStatFlag(Item.StatFlag.MELEE))
			};
			props.add(new PropertyEditor<Item>(null, null, battleAdaptors));

			PropertyAdaptor<Item>[] counterAdaptors = new PropertyAdaptor[]
			{
				new BooleanEditor<Item>("counter: ", false, Item.propertyStatFlag(Item.StatFlag.COUNTER)),
				new BooleanEditor<Item>("skin: ", false, Item.propertyStatFlag(Item.StatFlag.SKIN)),
				new BooleanEditor<Item>("burning: ", false, Item.propertyStatFlag(Item.StatFlag.BURNING)),
				new BooleanEditor<Item>("shield: ", false, Item.propertyStatFlag(Item.StatFlag.SHIELD)),
				new BooleanEditor<Item>("reflect: ", false, Item.propertyStatFlag(Item.StatFlag.REFLECT)),
				new BooleanEditor<Item>("element magi: ", false, Item.propertyStatFlag(Item.StatFlag.ELEMENTMAGI)),
				new BooleanEditor<Item>("warning: ", false, Item.propertyStatFlag(Item.StatFlag.WARNING)),
				new BooleanEditor<Item>("surprise: ", false, Item.propertyStatFlag(Item.StatFlag.SURPRISE))
			};
			props.add(new PropertyEditor<Item>(null, null, counterAdaptors));

			PropertyAdaptor<Item>[] equipAdaptors = new PropertyAdaptor[]
			{
				new BooleanEditor<Item>("helmet: ", false, Item.propertyStatFlag(Item.StatFlag.HELMET)),
				new BooleanEditor<Item>("body: ", false, Item.propertyStatFlag(Item.StatFlag.BODY)),
				new BooleanEditor<Item>("gauntlet: ", false, Item.propertyStatFlag(Item.StatFlag.GAUNTLET)),
				new BooleanEditor<Item>("shoe: ", false, Item.propertyStatFlag(Item.StatFlag.SHOE)),
				new BooleanEditor<Item>("resist: ", false, Item.propertyStatFlag(Item.StatFlag.RESIST))
					.addCommitListener(element2Listener),
				new BooleanEditor<Item>("weakness: ", false, Item.propertyStatFlag(Item.StatFlag.WEAKNESS))
					.addCommitListener(element2Listener),
				new BooleanEditor<Item>("stat bonus: ", false, Item.propertyStatFlag(Item.StatFlag.STAT_BONUS))
					.addCommitListener(statBonusListener),
				new BooleanEditor<Item>("no reduce: ", false, Item.propertyStatFlag(Item.StatFlag.NO_REDUCE))
			};
			props.add(new PropertyEditor<Item>(null, null, equipAdaptors));

			PropertyAdaptor<Item>[] statusAdaptors = new PropertyAdaptor[]
			{
				new BooleanEditor<Item>("quake: ", false, Item.propertyStatFlag(Item.StatFlag.QUAKE)),
				new BooleanEditor<Item>("weapon: ", false, Item.propertyStatFlag(Item.StatFlag.WEAPON)),
				new BooleanEditor<Item>("stone: ", false, Item.propertyStatFlag(Item.StatFlag.STONE)),
				new BooleanEditor<Item>("para: ", false, Item.propertyStatFlag(Item.StatFlag.PARA)),
				new BooleanEditor<Item>("poison: ", false, Item.propertyStatFlag(Item.StatFlag.POISON)),
				new BooleanEditor<Item>("thunder: ", false, Item.propertyStatFlag(Item.StatFlag.THUNDER)),
				new BooleanEditor<Item>("ice: ", false, Item.propertyStatFlag(Item.StatFlag.ICE)),
				new BooleanEditor<Item>("fire: ", false, Item.propertyStatFlag(Item.StatFlag.FIRE))
			};
			for(PropertyAdaptor<Item> adaptor : statusAdaptors)
			{
				adaptor.addCommitListener(parameter2Listener);
				parameter2Adaptors.add(adaptor);
				element2Adaptors.add(adaptor);
			}
			props.add(new PropertyEditor<Item>(null, null, statusAdaptors));

			PropertyAdaptor<Item>[] bonusAdaptors = new PropertyAdaptor[]
			{
				new BooleanEditor<Item>("str bonus: ", false, Item.propertyStatFlag(Item.StatFlag.STR)),
				new BooleanEditor<Item>("agl bonus: ", false, Item.propertyStatFlag(Item.StatFlag.AGL)),
				new BooleanEditor<Item>("mana bonus: ", false, Item.propertyStatFlag(Item.StatFlag.MANA)),
				new BooleanEditor<Item>("def bonus: ", false, Item.propertyStatFlag(Item.StatFlag.DEF)),
				new IntegerEditor<Item>("bonus: ", Item.propertyStatBonus())
			};
			for(PropertyAdaptor<Item> adaptor : bonusAdaptors)
			{
				adaptor.addCommitListener(parameter2Listener);
				parameter2Adaptors.add(adaptor);
				statBonusAdaptors.add(adaptor);
			}
			props.add(new PropertyEditor<Item>(null, null, bonusAdaptors));

			PropertyAdaptor<Item>[] affinityAdaptors = new PropertyAdaptor[]
			{
				new BooleanEditor<Item>("str affinity: ", false, Item.propertyAffinityFlag(Item.AffinityFlag.STR)),
				new BooleanEditor<Item>("agl affinity: ", false, Item.propertyAffinityFlag(Item.AffinityFlag.AGL)),
				new BooleanEditor<Item>("mana affinity: ", false, Item.propertyAffinityFlag(Item.AffinityFlag.MANA)),
				new BooleanEditor<Item>("def affinity: ", false, Item.propertyAffinityFlag(Item.AffinityFlag.DEF)),
				new IntegerEditor<Item>("robot power: ", Item.propertyRoboStrength())
			};
			props.add(new PropertyEditor<Item>(null, null, affinityAdaptors));

			JScrollPane listscroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			add(listscroll);

			for(PropertyEditor<Item> prop : props)
			{
				add(prop);
			}
		}

		public void setROM(Saga2 rom)
		{
			// Make sure we don't write the info for the wrong item
			for(PropertyEditor<Item> prop : props)
			{
				prop.commit();
			}

			// Then we update the model
			model.setROM(rom);

			// And update all of our editors with the ROM
			for(PropertyEditor<Item> prop : props)
			{
				prop.setROM(rom);
			}

			this.rom = rom;
			// Last step, select the first item if possible
			if(model.getSize() > 0)
			{
				list.setSelectedIndex(0);
			}
		}

		private PropertyAdaptor<Item> nameAdaptor;
		private Saga2 rom = null;
		private ItemListModel model;
		private JList<String> list;
		private List<PropertyEditor<Item>> props;

		private void updateSelection(int index)
		{
			Item item = null;

			if(rom != null && index >= 0 && index < model.getSize())
			{
				item = Item.get(rom, model.type, index);
			}

			for(PropertyEditor<Item> prop : props)
			{
				prop.refresh(item);
			}
		}
	}

	private List<ItemBankEditor> bank_editors = new ArrayList<ItemBankEditor>(4);
	private JComponent component;

	public ItemEditor()
	{
		JTabbedPane tabs =  new JTabbedPane();
		ItemBankEditor items = new ItemBankEditor(Item.Type.ITEM);
		ItemBankEditor abilities = new ItemBankEditor(Item.Type.ABILITY);
		ItemBankEditor magi = new ItemBankEditor(Item.Type.MAGI);
		ItemBankEditor special = new ItemBankEditor(Item.Type.SPECIAL);

		tabs.addTab("Items",     items);
		tabs.addTab("Abilities", abilities);
		tabs.addTab("Magi",      magi);
		tabs.addTab("Special",   special);

		bank_editors.add(items);
		bank_editors.add(abilities);
		bank_editors.add(magi);
		bank_editors.add(special);

		component = tabs;
	}

	public JComponent getEditorComponent()
	{
		return component;
	}

	public void setROM(Saga2 rom)
	{
		for(ItemBankEditor editor : bank_editors)
		{
			editor.setROM(rom);
		}
	}

	public void addItemNameListener(PropertyInterfaceListener<Item> listener)
	{
		for(ItemBankEditor editor : bank_editors)
		{
			editor.nameAdaptor.addCommitListener(listener);
		}
	}
}
