/*
 * Copies localized texts from a language bundle into the global Swing UIManager defaults under
 * FileChooser keys. File choosers whose UI is installed afterwards then show their buttons,
 * labels, tooltips, column headers and new-folder names in that language. It runs when the view
 * class loads and again after each language change. A null bundle leaves the current defaults
 * untouched. Several UIManager keys share one bundle key; OPEN, for example, feeds the dialog
 * titles, the button text and its tooltip.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.lang.SksLanguageBundle;

import javax.swing.UIManager;

/**
 * Holds no state; its only effect is on process-wide defaults that every file chooser in the
 * application reads.
 */
class UIFileChooserLanguageDecorator {

    public static void setTexts(SksLanguageBundle language) {
        if (language == null) {
            // Returning early keeps whatever texts were set before, such as those from the
            // previous language.
            return;
        }
        // Each value is looked up at call time, so calling this again with another bundle
        // overwrites every key below.
        UIManager.put("FileChooser.openDialogTitleText", language.getString("OPEN"));
        UIManager.put("FileChooser.saveDialogTitleText", language.getString("SAVE"));
        UIManager.put("FileChooser.openTitleText", language.getString("OPEN"));
        UIManager.put("FileChooser.saveTitleText", language.getString("SAVE"));
        UIManager.put("FileChooser.lookInLabelText", language.getString("FC_LABEL_LOOK_IN"));
        UIManager.put("FileChooser.saveInLabelText", language.getString("FC_LABEL_SAVE_IN"));
        // Open dialogs use this file name label; save dialogs use the separate key further down.
        UIManager.put("FileChooser.fileNameLabelText", language.getString("FC_LABEL_LOOK_AS"));
        UIManager.put("FileChooser.saveDialogFileNameLabelText", language.getString("FC_LABEL_SAVE_AS"));
        UIManager.put("FileChooser.folderNameLabelText", language.getString("FC_LABEL_FOLDER_NAME"));
        UIManager.put("FileChooser.filesOfTypeLabelText", language.getString("FC_LABEL_FILES_OF_TYPE"));
        UIManager.put("FileChooser.acceptAllFileFilterText", language.getString("FC_FILTER_ALL_FILES"));
        UIManager.put("FileChooser.openButtonText", language.getString("OPEN"));
        UIManager.put("FileChooser.openButtonToolTipText", language.getString("OPEN"));
        UIManager.put("FileChooser.saveButtonText", language.getString("SAVE"));
        UIManager.put("FileChooser.saveButtonToolTipText", language.getString("SAVE"));
        UIManager.put("FileChooser.directoryOpenButtonText", language.getString("OPEN"));
        UIManager.put("FileChooser.directoryOpenButtonToolTipText", language.getString("OPEN"));
        UIManager.put("FileChooser.cancelButtonText", language.getString("CANCEL"));
        UIManager.put("FileChooser.cancelButtonToolTipText", language.getString("CANCEL"));
        UIManager.put("FileChooser.chooseButtonText", language.getString("CHOOSE"));
        UIManager.put("FileChooser.chooseButtonToolTipText", language.getString("CHOOSE"));
        UIManager.put("FileChooser.newFolderButtonText", language.getString("FC_NEW_FOLDER_BUTTON"));
        // AccessibleName keys name the toolbar buttons for assistive tools, and ToolTipText keys
        // give their hover text.
        UIManager.put("FileChooser.upFolderAccessibleName", language.getString("FC_UP_FOLDER_BUTTON"));
        UIManager.put("FileChooser.upFolderToolTipText", language.getString("FC_UP_FOLDER_TIP"));
        UIManager.put("FileChooser.homeFolderAccessibleName", language.getString("FC_HOME_BUTTON"));
        UIManager.put("FileChooser.homeFolderToolTipText", language.getString("FC_HOME_TIP"));
        UIManager.put("FileChooser.newFolderAccessibleName", language.getString("FC_NEW_FOLDER_BUTTON"));
        UIManager.put("FileChooser.newFolderToolTipText", language.getString("FC_NEW_FOLDER_TIP"));
        UIManager.put("FileChooser.viewMenuButtonText", language.getString("FC_VIEW_MENU"));
        UIManager.put("FileChooser.viewMenuButtonToolTipText", language.getString("FC_VIEW_MENU_TIP"));
        UIManager.put("FileChooser.listViewButtonAccessibleName", language.getString("FC_LIST"));
        UIManager.put("FileChooser.listViewButtonToolTipText", language.getString("FC_LIST"));
        UIManager.put("FileChooser.detailsViewButtonAccessibleName", language.getString("FC_DETAILS"));
        UIManager.put("FileChooser.detailsViewButtonToolTipText", language.getString("FC_DETAILS"));
        UIManager.put("FileChooser.fileNameHeaderText", language.getString("FC_HEADER_NAME"));
        UIManager.put("FileChooser.fileSizeHeaderText", language.getString("FC_HEADER_SIZE"));
        UIManager.put("FileChooser.fileTypeHeaderText", language.getString("FC_HEADER_TYPE"));
        UIManager.put("FileChooser.fileDateHeaderText", language.getString("FC_HEADER_DATE_MODIFIED"));
        UIManager.put("FileChooser.fileAttrHeaderText", language.getString("FC_HEADER_ATTRIBUTES"));
        // The sort-by entries reuse the column header texts.
        UIManager.put("FileChooser.byNameText", language.getString("FC_HEADER_NAME"));
        UIManager.put("FileChooser.byDateText", language.getString("FC_HEADER_DATE_MODIFIED"));
        UIManager.put("FileChooser.viewMenuLabelText", language.getString("FC_VIEW_MENU"));
        UIManager.put("FileChooser.listViewActionLabelText", language.getString("FC_LIST"));
        UIManager.put("FileChooser.detailsViewActionLabelText", language.getString("FC_DETAILS"));
        UIManager.put("FileChooser.refreshActionLabelText", language.getString("REFRESH"));
        UIManager.put("FileChooser.newFolderActionLabelText", language.getString("FC_NEW_FOLDER_BUTTON"));
        UIManager.put("FileChooser.newFolderTitleText", language.getString("FC_NEW_FOLDER_TITLE"));
        UIManager.put("FileChooser.newFolderPromptText", language.getString("FC_NEW_FOLDER_PROMPT"));
        UIManager.put("FileChooser.untitledFolderName", language.getString("FC_NEW_FOLDER_NAME"));
        UIManager.put("FileChooser.newFolderExistsErrorText", language.getString("FC_NEW_FOLDER_ERROR_TEXT"));
        UIManager.put("FileChooser.newFolderErrorText", language.getString("FC_NEW_FOLDER_ERROR_TEXT"));
        // A fixed colon, the same in every language.
        UIManager.put("FileChooser.newFolderErrorSeparator", ":");
        UIManager.put("FileChooser.createButtonText", language.getString("CREATE"));

        // New-folder name patterns, one pair per platform family: the plain name is used for the
        // first folder, and in the subsequent pattern {0} is filled with a number.
        UIManager.put("FileChooser.win32.newFolder", language.getString("FC_NEW_FOLDER_NAME"));
        // Windows style puts the number in parentheses after the name.
        UIManager.put("FileChooser.win32.newFolder.subsequent", language.getString("FC_NEW_FOLDER_NAME") + " ({0})");
        UIManager.put("FileChooser.mac.newFolder", language.getString("FC_NEW_FOLDER_NAME"));
        UIManager.put("FileChooser.mac.newFolder.subsequent", language.getString("FC_NEW_FOLDER_NAME") + " {0}");
        // This family strips spaces, so a name such as "New Folder" becomes "NewFolder", and later
        // folders become "NewFolder." followed by the number.
        UIManager.put("FileChooser.other.newFolder", language.getString("FC_NEW_FOLDER_NAME").replace(" ", ""));
        UIManager.put("FileChooser.other.newFolder.subsequent", language.getString("FC_NEW_FOLDER_NAME").replace(" ", "") + ".{0}");
    }
}
