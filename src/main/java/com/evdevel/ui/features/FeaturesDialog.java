/*
 * Shows the program's features in a read-only table in a modeless dialog. ShowDialog first calls
 * load, which parses the XML resource into the FeaturesModel only while the model is empty, then
 * rebuilds the table rows from the model and shows the window.
 */
package com.evdevel.ui.features;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The window that lists the program's features: each element of the features file (on the class
 * path) with a name attribute gives a row, its text the description.
 */
public class FeaturesDialog extends JDialog
{
    private final FeaturesModel model;
    private final String xmlPath;
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] {"Feature", "Description"}, 0)
    {
        // Every cell refuses editing, so the table only displays.
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    };

    public FeaturesDialog(JFrame owner, FeaturesModel model, String xmlPath)
    {
        super(owner, "Features", false);
        // A null model is replaced by an empty one, so load and ShowDialog never meet null.
        this.model = model != null ? model : new FeaturesModel();
        this.xmlPath = xmlPath;
        JButton close = new JButton("OK");
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(500, 400);
    }

    /** Reads the features file into the model when it is still empty. */
    void load()
    {
        // A model that already has features is not read again, so showing the dialog twice doesn't
        // add the features twice; with no path there is nothing to read.
        if (!model.getFeatures().isEmpty() || xmlPath == null)
            return;
        InputStream in = getClass().getClassLoader().getResourceAsStream(xmlPath);
        if (in == null)
            return;
        try
        {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("*");
            // The "*" query yields every element in document order, the root included; an element
            // nested in a named one gives its own row, and its text also appears in the outer
            // element's description.
            for (int i = 0; i < all.getLength(); i++)
            {
                Element e = (Element) all.item(i);
                if (e.hasAttribute("name"))
                    model.addFeature(e.getAttribute("name"), e.getTextContent().trim());
            }
        }
        catch (Exception e)
        {
            // an unreadable file lists nothing
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (java.io.IOException e)
            {
                // nothing more to read
            }
        }
    }

    public void ShowDialog()
    {
        load();
        // Empties the table before refilling it from the model, so repeated calls don't stack
        // rows.
        tableModel.setRowCount(0);
        for (String[] f : model.getFeatures())
            tableModel.addRow(f);
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
