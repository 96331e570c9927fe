/*
 * Builds a fixed-size Swing frame that takes the user through a sequence of content panels
 * supplied by a WizardIterator. The frame has a left-hand list of step titles, a step counter, and
 * Cancel, Back and Next/Finish buttons. Callers set the iterator and then call show, which resets
 * to the first item and builds the step list before the frame appears. Each forward or backward
 * move calls postinit and then next or back on the panel being left, swaps in the new item's panel
 * and calls its preinit. It then refreshes the counter, the button states and the list selection.
 * The Next button doubles as Finish, decided by comparing its caption with the bundle's finish
 * caption, and Cancel asks for confirmation before deleting a temporary documentation directory
 * and exiting the JVM.
 */
package com.ixretia.wizard;

import com.ixretia.ifwk.ifaces.Ifwk;
import com.ixretia.wizard.panels.AbstractPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class WizardFrame extends javax.swing.JFrame implements Wizard {

    /**
     * Supplies the steps and tracks the current index; it must be set through setWizardIterator
     * before show, and MyCellRenderer reads it directly on every repaint of the step list.
     */
    public  WizardIterator wizardIterator;

    /**
     * When true, declining the exit dialog asks the settings object, cast to Ifwk, to resume the
     * interrupted installation; it is set through setInstallationInProgress.
     */
    private boolean installationInProgress = false;
    /**
     * True only while the exit confirmation dialog opened by confirmExit is showing, so code
     * polling cancelButtonPressed can hold off work; it is reset to false if the user answers No.
     */
    private boolean cancelButtonPressed = false;

    /**
     * Read by setStepCount on each call; when false, the counter label is blanked instead of
     * showing the current step and the total.
     */
    private boolean showCountOfSteps = true;
    /**
     * Opaque object given by the caller and returned by getSettingsObject; confirmExit requires it
     * to be an Ifwk whenever installationInProgress is true.
     */
    private Object settingsObject;
    
    
    /**
     * Source of every caption, message and colour; getColor expects six hex digits for each colour
     * key, and a missing key throws MissingResourceException.
     */
    public ResourceBundle bundle;

    /**
     * Uses the default core bundle.
     */
    public WizardFrame(Object settingsObject) {
        this(settingsObject, null);
    }

    /**
     * A null bundle falls back to the default core bundle; the look-and-feel defaults are
     * installed before initComponents so that the components created there pick them up.
     */
    public WizardFrame(Object settingsObject, ResourceBundle rb) {
        this.settingsObject = settingsObject;
        if (rb == null) {
            bundle = ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle");
        } else {
            bundle = rb;
        }
        setupLookAndFeel();
        initComponents();
    }

    /**
     * Writes background colours into the global UIManager defaults, so they also apply to option
     * panes, panels and combo boxes created anywhere else in the JVM afterwards.
     */
    private void setupLookAndFeel() {
        UIManager.put("OptionPane.background", new javax.swing.plaf.ColorUIResource(getColor("CLR_Main.Background")));
        UIManager.put("Panel.background", new javax.swing.plaf.ColorUIResource(getColor("CLR_Main.Background")));
        UIManager.put("ComboBox.background", new javax.swing.plaf.ColorUIResource(getColor("CLR_ComboBox.Background")));
    }

    /**
     * Lays the frame out on a GridBagLayout. Rows 0 and 1 hold the logo strip and the top image,
     * each spanning six columns. Row 2 holds, by column, the left image, the step list panel, a
     * separator, a spacer, the content-and-menu panel and the right image. Row 3 holds the bottom
     * image.
     */
    private void initComponents() 
    {
        bottomImageLabel = new javax.swing.JLabel();
        topImageLabel = new javax.swing.JLabel();
        logoPanel = new javax.swing.JPanel();
        companyLogoLabel = new javax.swing.JLabel();
        productLogoLabel = new javax.swing.JLabel();
        leftImageLabel = new javax.swing.JLabel();
        rightImageLabel = new javax.swing.JLabel();
        separatorLabel = new javax.swing.JLabel();
        leftPanel = new javax.swing.JPanel();
        contentList = new javax.swing.JList();
        menuPanel = new javax.swing.JPanel();
        backButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        stepPanel = new javax.swing.JPanel();
        stepCountLabel = new javax.swing.JLabel();
        spacerPanel = new javax.swing.JPanel();
        contentAndMenuPanel = new javax.swing.JPanel();

        java.awt.GridBagConstraints gridBagConstraints;

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setTitle(bundle.getString("TTL_Wizard"));
        setBackground(new java.awt.Color(255, 255, 255));
        setForeground(java.awt.Color.white);
        setIconImage(new javax.swing.ImageIcon(getClass().getResource(ResourceBundle.getBundle("com/ixretia/wizard/resources/CoreBundle").getString("IMG_Ixretia_Icon"))).getImage());
        setResizable(false);
        // Closing the window goes to exitForm, which ends the JVM without the confirmation that
        // Cancel shows.
        addWindowListener(new WindowClosingListener(this));

        logoPanel.setLayout(new java.awt.GridBagLayout());

        logoPanel.setBackground(new java.awt.Color(255, 255, 255));
        logoPanel.setForeground(new java.awt.Color(255, 255, 255));
        logoPanel.setMaximumSize(new java.awt.Dimension(730, 50));
        logoPanel.setMinimumSize(new java.awt.Dimension(730, 50));
        logoPanel.setPreferredSize(new java.awt.Dimension(730, 50));
        productLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/logo_waspj.gif")));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The 140-pixel insets on the two logos push them apart inside the 730-pixel strip.
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 140);
        logoPanel.add(productLogoLabel, gridBagConstraints);

        companyLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/sstn_logo.gif")));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 140, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        logoPanel.add(companyLogoLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(logoPanel, gridBagConstraints);

        topImageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/top.gif")));
        topImageLabel.setText("jLabel2");
        topImageLabel.setMaximumSize(new java.awt.Dimension(730, 15));
        topImageLabel.setMinimumSize(new java.awt.Dimension(730, 15));
        topImageLabel.setPreferredSize(new java.awt.Dimension(730, 15));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(topImageLabel, gridBagConstraints);

        leftImageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/left.gif")));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        getContentPane().add(leftImageLabel, gridBagConstraints);

        separatorLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/separator.gif")));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        getContentPane().add(separatorLabel, gridBagConstraints);

        rightImageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/right.gif")));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 2;
        getContentPane().add(rightImageLabel, gridBagConstraints);

        bottomImageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/ixretia/wizard/resources/bottom.gif")));
        bottomImageLabel.setText("jLabel1");
        bottomImageLabel.setMaximumSize(new java.awt.Dimension(730, 20));
        bottomImageLabel.setMinimumSize(new java.awt.Dimension(730, 20));
        bottomImageLabel.setPreferredSize(new java.awt.Dimension(730, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(bottomImageLabel, gridBagConstraints);

        leftPanel.setLayout(new java.awt.GridBagLayout());

        leftPanel.setBackground(new java.awt.Color(241, 241, 241));
        // The list is transparent and the scroll pane viewport gets the same colour, so the step
        // list background actually comes from the viewport.
        contentList.setBackground(getColor("CLR_StepList.Background"));
        contentList.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        contentList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Together with setEnabled(false) in initContentList, this keeps the step list for display
        // only; its selection follows the current step rather than user clicks.
        contentList.setRequestFocusEnabled(false);

        contentList.setOpaque(false);
        contentList.setMinimumSize(new java.awt.Dimension(165, 450));
        // A null preferred size lets the list size itself from its entries, so a long list can be
        // taller than the 450-pixel viewport.
        contentList.setPreferredSize(null);

        scrollPane = new javax.swing.JScrollPane();
        scrollPane.getViewport().setBackground(getColor("CLR_StepList.Background"));
        scrollPane.getViewport().setView(contentList);
        // No scrollbar is ever shown; updateContentList scrolls the list from code with
        // ensureIndexIsVisible.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // The viewport is fixed at 165 by 450 pixels, and the step counter panel below uses the
        // same 165-pixel width.
        scrollPane.setMinimumSize(new java.awt.Dimension(165, 450));
        scrollPane.setPreferredSize(new java.awt.Dimension(165, 450));
        stepListScrollBar = new javax.swing.JScrollBar();
        stepListScrollBar.setValue(20);
        stepListScrollBar.setVisibleAmount(2);
        scrollPane.setVerticalScrollBar(stepListScrollBar);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        leftPanel.add(scrollPane, gridBagConstraints);

        stepPanel.setLayout(new java.awt.GridBagLayout());

        stepPanel.setBackground(new java.awt.Color(241, 241, 241));
        stepCountLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        stepCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Shows only the first label part until setStepCount runs from initContentList.
        stepCountLabel.setText(bundle.getString("LBL_Steps1"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        stepPanel.add(stepCountLabel, gridBagConstraints);

        stepPanel.setMinimumSize(new java.awt.Dimension(165, 30));
        stepPanel.setPreferredSize(new java.awt.Dimension(165, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        leftPanel.add(stepPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(leftPanel, gridBagConstraints);

        contentAndMenuPanel.setLayout(new java.awt.GridBagLayout());

        contentAndMenuPanel.setBackground(new java.awt.Color(255, 255, 255));
        // The content-and-menu column is 515 pixels wide, and its 480-pixel height holds the
        // 425-pixel step area and the 40-pixel button bar.
        contentAndMenuPanel.setMinimumSize(new java.awt.Dimension(515, 480));
        contentAndMenuPanel.setPreferredSize(new java.awt.Dimension(515, 480));
        // BorderLayout lets changeContentComponent place each step panel in the centre, where it
        // fills the 515 by 425 area.
        contentPanel.setLayout(new java.awt.BorderLayout());

        contentPanel.setBackground(new java.awt.Color(255, 255, 255));
        contentPanel.setMinimumSize(new java.awt.Dimension(515, 425));
        contentPanel.setPreferredSize(new java.awt.Dimension(515, 425));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        contentAndMenuPanel.add(contentPanel, gridBagConstraints);

        menuPanel.setLayout(new java.awt.GridBagLayout());

        menuPanel.setBackground(new java.awt.Color(255, 255, 255));
        cancelButton.setBackground(new java.awt.Color(241, 241, 241));
        cancelButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        cancelButton.setText(bundle.getString("CPT_CancelButton"));
        cancelButton.setFocusPainted(true);
        // Cancel, Back and Next each get an action listener for clicks plus a key listener, so
        // Enter on the focused button does the same as a click.
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        cancelButton.addKeyListener(new CancelKeyListener(this));

        cancelButton.setMinimumSize(new java.awt.Dimension(100, 28));
        cancelButton.setPreferredSize(new java.awt.Dimension(100, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The 200-pixel right inset separates Cancel from Back and Next on the right.
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 200);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        menuPanel.add(cancelButton, gridBagConstraints);

        backButton.setBackground(new java.awt.Color(241, 241, 241));
        backButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        backButton.setText(bundle.getString("CPT_BackButton"));
        backButton.setFocusPainted(true);
        backButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backButtonActionPerformed(evt);
            }
        });

        backButton.addKeyListener(new BackKeyListener(this));
        backButton.setMinimumSize(new java.awt.Dimension(100, 28));
        backButton.setPreferredSize(new java.awt.Dimension(100, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        menuPanel.add(backButton, gridBagConstraints);

        nextButton.setBackground(new java.awt.Color(241, 241, 241));
        nextButton.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        nextButton.setText(bundle.getString("CPT_NextButton"));
        nextButton.setFocusPainted(true);
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        nextButton.addKeyListener(new NextKeyListener(this));
        nextButton.setMinimumSize(new java.awt.Dimension(100, 28));
        nextButton.setPreferredSize(new java.awt.Dimension(100, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        menuPanel.add(nextButton, gridBagConstraints);

        menuPanel.setMinimumSize(new java.awt.Dimension(515, 40));
        menuPanel.setPreferredSize(new java.awt.Dimension(515, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        contentAndMenuPanel.add(menuPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(contentAndMenuPanel, gridBagConstraints);

        spacerPanel.setBackground(new java.awt.Color(255, 255, 255));
        spacerPanel.setMinimumSize(new java.awt.Dimension(20, 480));
        spacerPanel.setPreferredSize(new java.awt.Dimension(20, 480));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(spacerPanel, gridBagConstraints);

        // The frame is centred using the 758 by 677 size set here; pack then resizes it to the
        // components' preferred sizes and keeps that top-left corner.
        setSize(new java.awt.Dimension(758, 677));
        java.awt.Dimension screenSize = getToolkit().getScreenSize();
        java.awt.Dimension wizardSize = getSize();
        setLocation((screenSize.width - wizardSize.width) / 2, (screenSize.height - wizardSize.height) / 2);
        pack();
    }//GEN-END:initComponents

    /**
     * A click on Cancel goes through the same confirmation as Enter on the Cancel button.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
    {
        confirmExit();

    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * The caption decides the action: when setFinishEnabled has put the finish caption on the
     * button, this finishes; any other caption moves one step forward.
     */
    private void nextButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_nextButtonActionPerformed
    {

        if (nextButton.getText().equals(bundle.getString("CPT_FinishButton"))) {
            finish();
        } else {
            nextStep();
        }
    }//GEN-LAST:event_nextButtonActionPerformed

    /**
     * Same logic without an event, so NextKeyListener can trigger it; a change to one of these two
     * methods has to be made in the other as well.
     */
    final void nextButtonActionPerformed()
    {
        if (nextButton.getText().equals(bundle.getString("CPT_FinishButton"))) {
            finish();
        } else {
            nextStep();
        }
    }
    
    /**
     * Goes through previousStep, which does nothing on the first item.
     */
    private void backButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_backButtonActionPerformed
    {
        previousStep();
    }//GEN-LAST:event_backButtonActionPerformed

    /** Exit the Application */
    final void exitForm(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
        // Ends the JVM at once with status 0; unlike confirmExit, it neither asks for confirmation
        // nor deletes the temporary documentation directory.
        System.exit(0);
    }//GEN-LAST:event_exitForm

    /**
     * The dialog is modal, and the flag stays raised while it is open. Yes deletes the temporary
     * documentation directory and exits. No lowers the flag and, if an installation was marked in
     * progress, asks the settings object to resume it.
     */
    final void confirmExit() {
        cancelButtonPressed = true;
        int response = JOptionPane.showConfirmDialog(
                this,
                bundle.getString("MSG_ExitWizard"),
               bundle.getString("TTL_ExitWizard"), JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            deleteWholeDir(new File(getDocumentationTmpDir()));
            System.exit(0);
        } else {
            cancelButtonPressed = false;
            if (installationInProgress) {
                // The cast throws ClassCastException if the settings object is not an Ifwk.
                Ifwk ifwk = (Ifwk) getSettingsObject();
                ifwk.continueInterruptedInstallation();
            }
        }
    }

    /**
     * Replaces the panel currently shown with the item's component in the centre; it does not
     * revalidate, so callers on a visible frame must revalidate and repaint contentPanel
     * themselves.
     */
    public void changeContentComponent(AbstractPanel contentComponent) {
        contentPanel.removeAll();
        contentPanel.add(contentComponent.getComponent(), BorderLayout.CENTER);
        
    }

    /**
     * Must be called before show, which otherwise throws.
     */
    public void setWizardIterator(WizardIterator iterator) {
        wizardIterator = iterator;
    }

    /**
     * Called from show before the frame appears. It rewinds the iterator to its first item, shows
     * that item's panel, sets Next or Finish from canFinish, disables Back, runs preinit and
     * builds the step list.
     */
    private void initialize() {
        wizardIterator.resetCurrentItemIndex();
        changeContentComponent(wizardIterator.getCurrentItem().getContentComponent());
        this.setFinishEnabled(wizardIterator.getCurrentItem().canFinish());        
        this.setBackEnabled(false);   // First item                                        
        wizardIterator.getCurrentItem().getContentComponent().preinit();
        initContentList();
    }

    /**
     * Does nothing when there is no next item. The panel being left gets postinit and then next
     * before getNextItem moves the iterator, so it is still the current item while those run.
     */
    public void nextStep() {
        if (wizardIterator.hasNextItem()) {
            wizardIterator.getCurrentItem().getContentComponent().postinit();  // finishes current found item
            wizardIterator.getCurrentItem().getContentComponent().next();               // notify we are moveing forward
            IteratorItem item = wizardIterator.getNextItem();
            changeContentComponent(item.getContentComponent());
            // The index is zero-based, so a move from index 0 to 1 with five items shows step 2 of
            // 5.
            setStepCount(wizardIterator.getCurrentItemIndex() + 1, wizardIterator.getItemCount());
            // Back is enabled unconditionally after a forward move, whereas previousStep asks the
            // iterator.
            setBackEnabled(true);
            // When the new item can finish, the finish caption replaces Next and Back and Cancel
            // are hidden.
            setFinishEnabled(item.canFinish());

            item.getContentComponent().preinit();                                                 // prepare for posible foward move
            updateContentListSelection();
            // The panel swap changed the component tree, so both areas are revalidated and
            // repainted; the list repaint also redraws renderer icons that depend on the new
            // current index.
            contentList.revalidate();
            contentList.repaint();
            contentPanel.revalidate();
            contentPanel.repaint();
        }
    }

    /**
     * Mirrors nextStep: the panel being left gets postinit and then back. Back stays enabled only
     * while the iterator still has an earlier item, so it greys out on reaching the first step.
     */
    public void previousStep() {
        if (wizardIterator.hasPreviousItem()) {
            wizardIterator.getCurrentItem().getContentComponent().postinit();
            wizardIterator.getCurrentItem().getContentComponent().back();
            IteratorItem item = wizardIterator.getPreviousItem();
            changeContentComponent(item.getContentComponent());
            setStepCount(wizardIterator.getCurrentItemIndex() + 1, wizardIterator.getItemCount());
            setBackEnabled(wizardIterator.hasPreviousItem());
            setFinishEnabled(item.canFinish());
            item.getContentComponent().preinit();
            updateContentListSelection();
            contentList.revalidate();
            contentList.repaint();
            contentPanel.revalidate();
            contentPanel.repaint();
        }
    }

    /**
     * Setting or replacing the finish caption here also changes what the Next button does, because
     * its handlers compare the caption.
     */
    public void setNextText(String text) {
        nextButton.setText(text);
    }

    public void setBackText(String text) {
        backButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }
    
    /**
     * Switches Next between its finish and next captions; on a finishing step, Back and Cancel are
     * hidden rather than disabled, and leaving such a step shows them again.
     */
    public void setFinishEnabled(boolean enabled) {
        if (enabled) {
            nextButton.setText(bundle.getString("CPT_FinishButton"));
            backButton.setVisible(false);
            cancelButton.setVisible(false);
        } else {
            nextButton.setText(bundle.getString("CPT_NextButton"));
            backButton.setVisible(true);
            cancelButton.setVisible(true);
        }
    }

    /**
     * Calls setEnabled only when the state actually changes; setBackEnabled and setCancelEnabled
     * work the same way.
     */
    public void setNextEnabled(boolean enabled) {
        if (nextButton.isEnabled() != enabled) {
            nextButton.setEnabled(enabled);
        }
    }

    public void setBackEnabled(boolean enabled) {
        if (backButton.isEnabled() != enabled) {
            backButton.setEnabled(enabled);
        }
    }

    public void setCancelEnabled(boolean enabled) {
        if (cancelButton.isEnabled() != enabled) {
            cancelButton.setEnabled(enabled);
        }
    }

    /**
     * Joins the first label, the current step, the second label and the total with single spaces;
     * for current 3 and total 7 the text is the first label, 3, the second label and 7.
     */
    public void setStepCount(int current, int total) {
        if (showCountOfSteps) {
            stepCountLabel.setText(new StringBuffer().append(bundle.getString("LBL_Steps1")).append(" ").append(current).
                    append(" ").append(bundle.getString("LBL_Steps2")).append(" ").append(total).toString());
        } else {
            stepCountLabel.setText("");
        }
    }

    /**
     * Takes effect only at the next setStepCount call; the label already shown does not change.
     */
    public void enableStepCountLabel(boolean enable) {
        showCountOfSteps = enable;
    }

    /**
     * The path is looked up as a class resource; a path that does not resolve makes getResource
     * return null, and building the ImageIcon then throws NullPointerException.
     */
    public void setProductLogoLabel(String imagePath) {
        productLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource(imagePath)));
    }

    public void setCompanyLogoLabel(String imagePath) {
        companyLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource(imagePath)));
    }

    // ContentList implementation
    private void initContentList() {
        // Runs once from initialize. The counter shows step 1, the list holds each item's title in
        // iterator order and MyCellRenderer draws the tree icons. The current item is selected,
        // and the list is disabled so users cannot change the selection.
        setStepCount(1, wizardIterator.getItemCount());
        String[] stepNames = new String[wizardIterator.getItemCount()];
        for (int i = 0; i < wizardIterator.getItemCount(); i++) {
            stepNames[i] = (wizardIterator.getItemByIndex(i)).getContentTitle();
        }
        contentList.setListData(stepNames);
        contentList.setCellRenderer(new MyCellRenderer(this));
        contentList.clearSelection();
        contentList.setSelectedIndex(wizardIterator.getCurrentItemIndex());
        contentList.setEnabled(false);
    }

    /**
     * Rebuilds the titles from the iterator for when its items change, reselects the current item
     * and scrolls until the last entry is visible; the renderer installed by initContentList is
     * kept.
     */
    public void updateContentList() {
        String[] stepNames = new String[wizardIterator.getItemCount()];
        for (int i = 0; i < wizardIterator.getItemCount(); i++) {
            stepNames[i] = (wizardIterator.getItemByIndex(i)).getContentTitle();
        }
        contentList.setListData(stepNames);
        contentList.clearSelection();
        contentList.setSelectedIndex(wizardIterator.getCurrentItemIndex());
        int index = contentList.getModel().getSize();
        contentList.ensureIndexIsVisible(index - 1);
    }

    /**
     * The selection marks the current step; the renderer uses it to choose the highlighted icon
     * and the foreground colour.
     */
    public void updateContentListSelection() {
        contentList.clearSelection();
        contentList.setSelectedIndex(wizardIterator.getCurrentItemIndex());
    }

    /*** Custom Cell Renderer ****/
    static class MyCellRenderer extends JLabel implements ListCellRenderer {

        /**
         * Folder prefix for every icon name; icon names mostly end in 1 for the selected step, 2
         * for steps behind the current one and 0 for steps ahead.
         */
        String imagePath;
        private final WizardFrame wizardFrame;

        public MyCellRenderer(WizardFrame wizardFrame) {
            this.wizardFrame = wizardFrame;
            imagePath = new String("/com/ixretia/wizard/resources/");
            setOpaque(false); // please - keep me transparent
        }

        /**
         * One JLabel is reused for every row, and each call sets its icon, text and colours anew.
         * The first row always gets a start icon and the last row a finish icon, whatever their
         * node type. Other rows are drawn by tree node type, with rows before the current index
         * shown as passed and rows after it as still ahead.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            int itemCount = wizardFrame.wizardIterator.getItemCount(); // total elements in iterator (list)
            IteratorItem item = wizardFrame.wizardIterator.getItemByIndex(index);   // appropriate iterator item

            if (index == 0) {
                if (isSelected) {
                    setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("start_1.gif").toString())));
                } else {
                    setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("start_2.gif").toString())));
                }
            } else if (index == (itemCount - 1)) // last item
            {
                if (isSelected) {
                    setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("finish_1.gif").toString())));
                } else {
                    setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("finish_0.gif").toString())));  // grey
                }

            } else if (item.getTreeNodeType() == IteratorItem.MAIN) // root elemnet
            {
                if (isSelected) {
                    setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("main_1.gif").toString())));
                } else {
                    if (index < wizardFrame.wizardIterator.getCurrentItemIndex()) {
                        setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("main_2.gif").toString())));  // active
                    } else {
                        setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("main_0.gif").toString())));
                    }
                }
            } else {
                // A branch start behind the current step keeps the selected-style icon while the
                // current step is still inside that branch, as isBranchActive decides.
                if (item.getTreeNodeType() == IteratorItem.BRANCH_START) // branch
                {
                    if (isSelected) {
                        setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branch_1.gif").toString())));
                    } else {
                        if (index > wizardFrame.wizardIterator.getCurrentItemIndex()) {
                            setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branch_0.gif").toString())));  // disabled  ;-)
                        } else {
                            if ( isBranchActive(index, wizardFrame.wizardIterator.getCurrentItemIndex()) )
                            {
                                setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branch_1.gif").toString())));
                            }
                            else
                            {
                                setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branch_2.gif").toString())));
                            }
                        }
                    }
                }
                if (item.getTreeNodeType() == IteratorItem.BRANCH) // section
                {
                    if (isSelected) {
                        setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("sec_1.gif").toString())));
                    } else {
                        if (index < wizardFrame.wizardIterator.getCurrentItemIndex()) {
                            setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("sec_2.gif").toString())));  // active
                        } else {
                            setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("sec_0.gif").toString())));   // disabled
                        }
                    }
                }
                if (item.getTreeNodeType() == IteratorItem.BRANCH_END) // branch end
                {
                    if (isSelected) {
                        setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branchend_1.gif").toString())));
                    } else {
                        if (index < wizardFrame.wizardIterator.getCurrentItemIndex()) {
                            setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branchend_2.gif").toString())));
                        } else {
                            setIcon(new ImageIcon(getClass().getResource(new StringBuffer().append(imagePath).append("branchend_0.gif").toString())));
                        }
                    }
                }
            }

            // Each entry's toString is shown, and the entries are the titles set by
            // initContentList or updateContentList.
            setText(value.toString());
            setBackground(wizardFrame.contentList.getBackground());
            // Both colours are read from the bundle on every call.
            setForeground(isSelected ? wizardFrame.getColor("CLR_StepList.Selected.Foreground") : wizardFrame.getColor("CLR_StepList.Unselected.Foreground"));
            return this;
        }
        
        /**
         * Scans from just after the branch start up to and including the current index; any MAIN
         * or BRANCH_START item in that range means the current step has left this branch. For a
         * start at 2 with current 4 and items 3 and 4 both BRANCH, it returns true; if item 4 were
         * MAIN, it returns false.
         */
        private boolean isBranchActive(int itemIndex, int currentItemIndex)
        {
            for (int i = itemIndex+1; i <= currentItemIndex; i++)
            {
                IteratorItem item = wizardFrame.wizardIterator.getItemByIndex(i);
                
                if ( item.getTreeNodeType() == IteratorItem.MAIN || item.getTreeNodeType() == IteratorItem.BRANCH_START )
                {
                    return false;
                }
            }
            return true;
        }
        
    }

    public Object getSettingsObject() {
        return settingsObject;
    }

    /**
     * Lets the current panel wrap up with postinit and then finish; this method does not close or
     * hide the frame.
     */
    public void finish() {
        wizardIterator.getCurrentItem().getContentComponent().postinit();
        wizardIterator.getCurrentItem().getContentComponent().finish();
    }

    public WizardIterator getWizardIterator() {
        return wizardIterator;
    }

    /**
     * Refuses to open without an iterator and throws RuntimeException with the bundle's error
     * text. Otherwise initialize runs first, so the first step's panel and list are in place
     * before the window becomes visible. Each call resets the wizard to its first item.
     */
    public void show() {
        if (wizardIterator == null) {
            throw new RuntimeException(bundle.getString("ERR_NoIterator"));
        }
        initialize();
        super.show();
    }

    /**
     * Parses a bundle value as RRGGBB hex, taking two digits each for red and green and the rest
     * for blue, so F1F1F1 gives 241, 241, 241. Fewer than four characters throws
     * StringIndexOutOfBoundsException, and non-hex or missing blue digits throw
     * NumberFormatException.
     */
    public java.awt.Color getColor(String key) {
        String value = bundle.getString(key);
        int red = Integer.parseInt(value.substring(0, 2), 16);
        int green = Integer.parseInt(value.substring(2, 4), 16);
        int blue = Integer.parseInt(value.substring(4), 16);
        return new java.awt.Color(red, green, blue);
    }

    /**
     * True only while the exit confirmation opened by confirmExit is showing.
     */
    public boolean cancelButtonPressed() {
        return cancelButtonPressed;
    }

    public void setInstallationInProgress(boolean status) {
        installationInProgress = status;
    }

    /**
     * Joins the java.io.tmpdir path, the platform separator and a fixed folder name; confirmExit
     * deletes this directory before exiting.
     */
    private String getDocumentationTmpDir() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        return new String(new StringBuffer().append(tmpDir).append(File.separator).append("waspserverdoc").toString());
    }

    /**
     * Deletes depth-first: a real directory has its children removed first, stopping with false at
     * the first failure. A symbolic link is not followed, so only the link itself is deleted. The
     * result is that of the final delete, which is false if the path does not exist.
     */
    private boolean deleteWholeDir(File dir) {
        if (dir.isDirectory() && !java.nio.file.Files.isSymbolicLink(dir.toPath())) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteWholeDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    public JButton backButton;

    public JButton cancelButton;

    /**
     * Public so MyCellRenderer can copy its background; its entries are the step titles.
     */
    public JList contentList;

    public JPanel contentPanel;
    private JLabel bottomImageLabel;
    private JLabel topImageLabel;
    private JLabel leftImageLabel;
    private JLabel rightImageLabel;
    private JLabel companyLogoLabel;
    private JLabel separatorLabel;
    private JPanel logoPanel;
    private JPanel spacerPanel;
    private JPanel contentAndMenuPanel;
    private JPanel leftPanel;
    private JPanel menuPanel;
    /**
     * Its caption also decides whether it acts as Next or as Finish.
     */
    public JButton nextButton;
    private JLabel productLogoLabel;
    private JLabel stepCountLabel;
    private JPanel stepPanel;
    private JScrollPane scrollPane;
    private JScrollBar stepListScrollBar;

    // End of variables declaration//GEN-END:variables
}
