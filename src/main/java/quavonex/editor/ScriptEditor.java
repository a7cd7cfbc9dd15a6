/*
 * Builds a tabbed Swing editor over a ROM's script banks, with one ScriptBankEditor tab per bank
 * reported by GameScriptIndex. ScriptEditor.setROM adds any missing tabs and then passes the ROM
 * to every tab. Each tab resets its list model, preview and selection. Picking a list row loads
 * that script's source, box properties and preview. Assemble writes the text back through
 * Script.setSource, refreshes every tab's preview and recomputes the space readout. Item and
 * monster name commits also refresh all previews.
 */
package quavonex.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quavonex.model.BoxScript;
import quavonex.model.GameScriptIndex;
import quavonex.model.Item;
import quavonex.model.Monster;
import quavonex.model.Saga2;
import quavonex.model.Script;
import quavonex.model.scripting.ScriptAssemblerException;

public class ScriptEditor {
	static class ScriptBankEditor extends JPanel {
		/**
		 * Index of this panel's bank in GameScriptIndex; the anonymous button actions and
		 * updateSelection read it.
		 */
		private final int bank;
		/**
		 * Added to a row index to form that row's label, so with offset 256 row 3 is shown as
		 * "259".
		 */
		private final int offset;
		class ScriptListModel extends AbstractListModel<String> {
			/**
			 * While this is null the list reports zero rows.
			 */
			private Saga2 rom;
			private ScriptListModel() {
			}

			@Override
			public int getSize() {
				if (rom == null)
					return 0;
				return GameScriptIndex.get(rom).getCount(bank);
			}

			@Override
			public String getElementAt(int index) {
				return Integer.toString(offset + index);
			}

			/**
			 * getSize reads rom, so removal must be fired while the old ROM is still set and
			 * addition after the swap; reversing the order would report the wrong row ranges.
			 */
			public void setROM(Saga2 rom) {
				if (getSize() > 0)
					fireIntervalRemoved(this, 0, getSize() - 1);
				this.rom = rom;
				if (getSize() > 0)
					fireIntervalAdded(this, 0, getSize() - 1);
			}

			/**
			 * Call this only after the index has grown: the new script is the last one, so its row
			 * is size - 1 (a count going from 4 to 5 fires rows 4..4).
			 */
			public void addNewScript() {
				int size = getSize();
				fireIntervalAdded(this, size - 1, size - 1);
			}

			public void deleteScript() {
				int size = getSize();
				// Call this only after the index has shrunk: the removed script was the last, so
				// its row is the new size.
				fireIntervalRemoved(this, size, size);
			}
		}
		/**
		 * Null until setROM supplies a ROM; every index lookup below checks for null first.
		 */
		Saga2 rom = null;
		ScriptListModel model;
		JList<String> list;
		private JScrollPane textscroll;
		JTextArea text;
		/**
		 * The script whose source is in the text area, or null when no valid row is selected.
		 */
		Script script = null;
		private JLabel space;
		private JLabel section;
		private PropertyEditor<BoxScript> boxprops;
		ScriptPreview preview;

		public ScriptBankEditor(Editor editor, ScriptEditor scripteditor, final int bank, int offset) {
			this.bank = bank;
			this.offset = offset;
			model = new ScriptListModel();
			list = new JList<String>(model);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					updateSelection(list.getSelectedIndex());
				}				
			});
			text = new JTextArea(16, 80);
			text.setFont(Font.decode("monospaced"));
			JButton newScript = new JButton(new AbstractAction("New Script") {
				@Override
				public void actionPerformed(ActionEvent e) {
					GameScriptIndex index = GameScriptIndex.get(rom);
					// New scripts are only appended, and never to a MEMO bank or past the bank's
					// maximum count. Selecting the new last row fires the list listener, which
					// loads it through updateSelection.
					if (index.getCount(bank) < index.getMaxCount(bank)
							&& index.getType(bank) != GameScriptIndex.Type.MEMO) {
						GameScriptIndex.get(rom).createScript(bank);
						model.addNewScript();
						int newIndex = index.getCount(bank) - 1;
						list.setSelectedIndex(newIndex);
						list.ensureIndexIsVisible(newIndex);
					}
				}
			});

			JButton deleteScript = new JButton(new AbstractAction("Delete Script") {
				@Override
				public void actionPerformed(ActionEvent e) {
					GameScriptIndex index = GameScriptIndex.get(rom);
					// Only the last script can be deleted, and only while it is selected; this is
					// what lets model.deleteScript treat the new count as the removed row.
					if (index.getCount(bank) > 0
							&& index.getType(bank) != GameScriptIndex.Type.MEMO
							&& list.getSelectedIndex() == index.getCount(bank) - 1) {
						GameScriptIndex.get(rom).deleteScript(bank);
						model.deleteScript();
					}
				}
			});

			JButton assemble = new JButton(new AbstractAction("Assemble") {
				public void actionPerformed(ActionEvent e) {
					// An empty bank or a cleared selection has no script to assemble into.
					if (script == null)
						return;
					String newsource = text.getText();
					try {
						// setSource throws ScriptAssemblerException on bad input. The catch then
						// leaves the typed text in place and skips the preview and space refresh.
						script.setSource(newsource);
						// Reloads the text from the script after a successful assemble, so the
						// area shows what getSource returns rather than what was typed.
						text.setText(script.getSource());
						scripteditor.refreshPreviews();
						updateSpace();
					}
					catch (ScriptAssemblerException err) {
						JOptionPane.showMessageDialog(ScriptBankEditor.this, err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			PropertyInterfaceListener<BoxScript> boxlistener = new PropertyInterfaceListener<BoxScript>() {
				@Override
				public void onCommit(BoxScript obj) {
					preview.refresh();		
				}
			};
		
			// The address editor is the only one without boxlistener, so committing it does not
			// refresh the preview.
			@SuppressWarnings("unchecked")
			PropertyAdaptor[] adaptors = new PropertyAdaptor[] {
					new BooleanEditor<BoxScript>("address: ", false, BoxScript.propertyAddress()),
					new BooleanEditor<BoxScript>("scroll: ", false, BoxScript.propertyScroll()).addCommitListener(boxlistener),
					new IntegerEditor<BoxScript>("x: ", BoxScript.propertyX()).addCommitListener(boxlistener),
					new IntegerEditor<BoxScript>("y: ", BoxScript.propertyY()).addCommitListener(boxlistener),
					new IntegerEditor<BoxScript>("width: ", BoxScript.propertyWidth()).addCommitListener(boxlistener),
					new IntegerEditor<BoxScript>("height: ", BoxScript.propertyHeight()).addCommitListener(boxlistener)
			};
			boxprops = new PropertyEditor<BoxScript>(null, null, adaptors);
			space = new JLabel();
			// No ROM is set yet, so this shows zeros for every figure.
			updateSpace();
			JPanel buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
			buttons.add(newScript);
			buttons.add(deleteScript);
			buttons.add(Box.createHorizontalGlue());
			buttons.add(assemble);
			setLayout(new BorderLayout());
			JPanel center = new JPanel(new BorderLayout());
			JPanel center2 = new JPanel(new BorderLayout());
			preview = new ScriptPreview(editor, bank);
			textscroll = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);			
			center2.add(textscroll, BorderLayout.CENTER);
			center2.add(boxprops, BorderLayout.BEFORE_LINE_BEGINS);
			section = new JLabel();
			center.add(center2, BorderLayout.CENTER);
			center.add(buttons, BorderLayout.AFTER_LAST_LINE);
			center.add(section, BorderLayout.BEFORE_FIRST_LINE);
			add(center, BorderLayout.CENTER);

			JScrollPane listscroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			add(listscroll, BorderLayout.BEFORE_LINE_BEGINS);
			
			add(preview.getComponent(), BorderLayout.AFTER_LINE_ENDS);
			
			add(space, BorderLayout.AFTER_LAST_LINE);
		}

		/**
		 * this.rom must be set before a row is selected, because the selection listener runs
		 * updateSelection, which reads this.rom. An empty or null bank calls updateSelection(-1)
		 * instead, which clears the script and text.
		 */
		public void setROM(Saga2 rom) {
			model.setROM(rom);
			preview.setROM(rom);
			this.rom = rom;
			if (model.getSize() > 0) {
				list.setSelectedIndex(0);
			}
			else {
				updateSelection(-1);
			}
			if (rom == null)
				script = null;
			updateSpace();
		}
		
		/**
		 * The section label is visible only for MEMO banks and the box property panel only for BOX
		 * banks. An index outside 0..size-1, such as the -1 of a cleared selection, clears the
		 * script, text and section.
		 */
		final void updateSelection(int index) {
			boolean isbox = rom != null && GameScriptIndex.get(rom).getType(bank) == GameScriptIndex.Type.BOX;
			section.setVisible(rom != null && GameScriptIndex.get(rom).getType(bank) == GameScriptIndex.Type.MEMO);
			boxprops.setVisible(isbox);
			if (rom != null && index >= 0 && index < model.getSize()) {
				script = GameScriptIndex.get(rom).getScript(bank, index);
				text.setText(script.getSource());
				text.setCaretPosition(0);
				if (section.isVisible()) {
					// Rows are grouped in runs of SECTION_LENGTH, so integer division picks the
					// section that holds this row.
					String sectionName = GameScriptIndex.get(rom).getSection(bank, index / GameScriptIndex.SECTION_LENGTH).toString();
					if (sectionName.isEmpty()) {
						sectionName = "(N/A)";
					}
					section.setText(sectionName);
				}
				if (isbox) {
					BoxScript box = GameScriptIndex.get(rom).getBoxScript(bank, index);
					boxprops.refresh(box);
					preview.setScript(script, box);
				}
				else {
					preview.setScript(script, null);
				}
			}
			else {
				script = null;
				text.setText("");
				section.setText("");
			}
			
			updateSpace();
		}
		
		/**
		 * Shows bank usage against capacity and the size of the selected script. For example, 300
		 * used of 256 gives "-44 remaining" in red. current stays 0 when no script is selected.
		 */
		final void updateSpace() {
			int used = 0;
			int total = 0;
			int remaining = 0;
			int current = 0;
			
			if (rom != null) {
				used = GameScriptIndex.get(rom).size(bank);
				total = GameScriptIndex.get(rom).maxSize(bank);
				remaining = total - used;
				if (script != null) {
					current = script.size();
				}
			}
			
			Color color = Color.BLACK;
			// This local text hides the text-area field inside this method.
			String text = new StringBuilder().append("used: ").append(used).append(" / ").append(total).append(" (").append(remaining).append(" remaining); current script: ").append(current).append(" bytes").toString();
			if (remaining < 0)
				color = Color.RED;
			
			space.setText(text);
			space.setForeground(color);
		}
	}
	private Editor editor;
	private JComponent component;
	private JTabbedPane tabs;
	private List<ScriptBankEditor> bank_editors;

	public ScriptEditor(Editor editor) {
		this.editor = editor;
		this.bank_editors = new ArrayList<ScriptBankEditor>();
		this.tabs = new JTabbedPane();
		this.component = tabs;
	}

	public JComponent getEditorComponent() {
        return component;
    }

	/**
	 * Tabs are only appended until their count reaches the bank count, never removed, so existing
	 * panels are reused. Every panel, including any beyond the new ROM's bank count, then receives
	 * the ROM.
	 */
	public void setROM(Saga2 rom) {
		GameScriptIndex scriptIndex = GameScriptIndex.get(rom);
		while (scriptIndex.getBankCount() > bank_editors.size()) {
			int bankIndex = bank_editors.size();
			String bankName;
			int offset;
			// Each bank type keeps its own label base, starting at 0 and stepping 256 per bank of
			// that type. The first Battle bank therefore labels from 0 and the second from 256,
			// independent of the other types.
			if (scriptIndex.getType(bankIndex) == GameScriptIndex.Type.BATTLE) {
				bankName = "Battle";
				offset = battle_base;
				battle_base += 256;
			}
			else if (scriptIndex.getType(bankIndex) == GameScriptIndex.Type.MEMO) {
				bankName = "Memo";
				offset = memo_base;
				memo_base += 256;
			}
			else if (scriptIndex.getType(bankIndex) == GameScriptIndex.Type.BOX) {
				bankName = "Menu";
				offset = box_base;
				box_base += 256;
			}
			else {
				// The number is the bank's 1-based position among all banks, so other bank types
				// before it are counted too.
				bankName = new StringBuilder().append("Bank ").append(bankIndex + 1).toString();
				offset = script_base;
				script_base += 256;
			}
			ScriptBankEditor bankEditor = new ScriptBankEditor(editor, this, bankIndex, offset);
			bank_editors.add(bankEditor);
			tabs.addTab(bankName, bankEditor);
		}
		
		for (ScriptBankEditor bank_editor : bank_editors) {
			bank_editor.setROM(rom);
		}
	}	
	
	/**
	 * Label bases for the next new tab of each type. They persist across setROM calls and advance
	 * only when a tab is created.
	 */
	private int script_base = 0;
	private int battle_base = 0;
	private int memo_base = 0;
	private int box_base = 0;
	
	/**
	 * Returned for use where item names are edited, so a committed name edit refreshes every
	 * bank's preview.
	 */
	public PropertyInterfaceListener<Item> getItemNameListener() {
		return new PropertyInterfaceListener<Item>() {
			@Override
			public void onCommit(Item obj) {
				refreshPreviews();
			}
		};
	}
	
	public PropertyInterfaceListener<Monster> getMonsterNameListener() {
		return new PropertyInterfaceListener<Monster>() {
			@Override
			public void onCommit(Monster obj) {
				refreshPreviews();
			}
		};		
	}
	
	/**
	 * Refreshes each bank panel's preview in tab order; the Assemble action and the two name
	 * listeners call it.
	 */
	final void refreshPreviews() {
		for (ScriptBankEditor bank_editor : bank_editors) {
			bank_editor.preview.refresh();
		}
	}
}
