package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.GameMap;
import quavonex.model.Saga2;

public class MapChooserDialog
{
	private class MapChooserModel extends AbstractListModel<String>
	{
		private List<GameMap> maps = Collections.emptyList();

		public MapChooserModel() {}

		@Override
		public int getSize()
		{
			return maps.size();
		}

		@Override
		public String getElementAt(int index)
		{
			return Labels.describe(maps.get(index));
		}

		public void setROM(Saga2 rom)
		{
			if(getSize() > 0)
			{
				fireIntervalRemoved(this, 0, getSize() - 1);
			}

			if(rom == null)
			{
				maps = Collections.emptyList();
			}
			else
			{
				maps = GameMap.getAll(rom);
			}

			if(getSize() > 0)
			{
				fireIntervalAdded(this, 0, getSize() - 1);
			}
		}

		public void addMap(GameMap map)
		{
			maps.add(map);
			fireIntervalAdded(this, getSize() - 1, getSize() - 1);
		}

		public void removeMap(GameMap map)
		{
			int index = maps.indexOf(map);
			if(index >= 0)
			{
				maps.remove(index);
				fireIntervalRemoved(this, index, index);
			}
		}

		public GameMap getGameMapAt(int index)
		{
			return maps.get(index);
		}
	}

	private JDialog dialog;
	private JList<String> list;
	private MapChooserModel model = new MapChooserModel();
	private MapPreview preview;
	private boolean confirmed;

	public MapChooserDialog(
		Editor editor,
		FrameCounter frame)
	{
		setROM(null);

		dialog = new JDialog((Frame)null, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setIconImages(editor.getIconImages());
		dialog.setTitle("Choose Map");

		list = new JList<String>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if(!e.getValueIsAdjusting())
				{
					int selection = list.getMinSelectionIndex();
					if(selection != -1)
					{
						GameMap map = model.getGameMapAt(selection);
						preview.setMap(map);
					}
				}
			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		dialog.setContentPane(panel);
		{
			panel.add(
				new JScrollPane(
					list,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
				BorderLayout.BEFORE_LINE_BEGINS);

			preview = new MapPreview(frame);
			panel.add(
				new JScrollPane(preview),
				BorderLayout.CENTER);

			JPanel buttonpanel = new JPanel();
			JButton buttonOkay = new JButton("Okay");
			buttonOkay.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					confirmed = true;
					dialog.setVisible(false);
				}
			});
			buttonpanel.add(buttonOkay);

			JButton buttonCancel = new JButton("Cancel");
			buttonCancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					dialog.setVisible(false);
				}
			});
			buttonpanel.add(buttonCancel);

			panel.add(buttonpanel, BorderLayout.PAGE_END);
		}
		dialog.pack();
	}

	public boolean chooseMap()
	{
		return choose();
	}

	public boolean chooseMap(GameMap map)
	{
		// Preselect the given map if it is in the list
		for(int i = 0; i < model.getSize(); i++)
		{
			if(model.getGameMapAt(i) == map)
			{
				list.setSelectedIndex(i);
				break;
			}
		}

		return choose();
	}

	public void setROM(Saga2 rom)
	{
		model.setROM(rom);
	}

	public GameMap getSelectedMap()
	{
		int index = list.getSelectedIndex();

		if(index >= 0 && index < model.getSize())
		{
			return model.getGameMapAt(index);
		}
		else
		{
			return null;
		}
	}

	public void addMap(GameMap map)
	{
		model.addMap(map);
	}

	public void removeMap(GameMap map)
	{
		model.removeMap(map);
	}

	private boolean choose()
	{
		list.ensureIndexIsVisible(list.getSelectedIndex());
		confirmed = false;
		dialog.setVisible(true);
		return confirmed;
	}
}
