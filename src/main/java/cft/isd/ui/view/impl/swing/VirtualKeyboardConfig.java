/*
 * Builds a password-entry virtual keyboard: three password fields plus a six-row grid of on-screen
 * keys that type into whichever field has focus. The language, shift and caps flags are shared
 * state that the toggle buttons change and the character keys read through the reference each
 * KeyButton receives. Typing a character clears shift, while caps and language stay until toggled
 * again. A caret listener on every field re-runs the validator and swaps the Enter button image,
 * and a click on Enter runs the handler set with setEnterHandler. The dialog pulls the grid into
 * its GroupLayout through getSequentialGroup and getParallelGroup.
 */
package cft.isd.ui.view.impl.swing;

import cft.isd.ui.view.api.Action;
import cft.isd.ui.view.api.Validator;
import cft.isd.ui.view.skin.SkinResourceBundle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPasswordField;

class VirtualKeyboardConfig {

    /**
     * Each flag has its own distinct value, so LANG_ + CAPS_ + SHIFT_ gives a different number
     * from 0 to 7 for each combination; every key string passed to KeyButton is eight characters
     * long.
     */
    final int LANG_EN = 0, LANG_RU = 4;
    final int CAPS_OFF = 0, CAPS_ON = 2;
    final int SHIFT_OFF = 0, SHIFT_ON = 1;

    /**
     * Index 0 holds the current password, 1 the new one and 2 its confirmation; the dialog lays
     * them out and hides them by these same indices.
     */
    JPasswordField pwdFields[];

    /**
     * Current keyboard state, changed by the toggle handlers and by enterKey, which turns shift
     * back off after one character.
     */
    int LANG_ = LANG_EN, SHIFT_ = SHIFT_OFF, CAPS_ = CAPS_OFF;

    /**
     * Six rows: language toggle, digits with backspace, three letter rows (the last starting with
     * shift), then caps, space and Enter; the dialog's vertical layout asks for rows 0 to 5 by
     * index.
     */
    private JComponent buttons[][];
    private ImagedButton enterButton;

    private ButtonImgBundle shiftBtnBundle;
    private ButtonImgBundle enterBtnBundle, enterActiveBtnBundle;
    private ImagedButton shiftButton;

    /**
     * Until a validator is set, every caret move shows the Enter button as active.
     */
    private Validator validator = ()->true;

    void setValidator(Validator validator) {
        this.validator = validator;
    }
    
    /**
     * All images come from the skin bundle, and every button is created before initEvents runs,
     * because that method adds listeners to enterButton and to the fields.
     */
    VirtualKeyboardConfig() {
        pwdFields = new JPasswordField[3];
        for(int i = 0; i < pwdFields.length; i++) pwdFields[i] = new JPasswordField();

        enterBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_enter.png"), 1);
        enterActiveBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_enter_active.png"), 1);
        
        enterButton = new ImagedButton(enterBtnBundle);

        ImagedButton blankButton = new ImagedButton(SkinResourceBundle.getImage("vk_blank-bundle.png"), 3);
        // Acts on mousePressed, so a space is typed as soon as the button goes down, while Enter
        // waits for a full click.
        blankButton.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent evt) {
                enterKey(" ");
            }
        });

        ImagedButton backButton = new ImagedButton(SkinResourceBundle.getImage("vk_back-bundle.png"), 3);
        backButton.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent evt) {
                delKey();
            }
        });

        shiftBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_shift.png"), 1);
        ButtonImgBundle shiftActiveBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_shift_active.png"), 1);
        shiftButton = new ImagedButton(shiftBtnBundle);

        // Swaps the shift image and refreshes the whole grid, so that keys drawn from the shared
        // state show their new labels.
        shiftButton.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent evt) {
                SHIFT_ = ((SHIFT_ == SHIFT_OFF) ? SHIFT_ON : SHIFT_OFF);
                shiftButton.setImage((SHIFT_ == SHIFT_ON) ? shiftActiveBtnBundle : shiftBtnBundle);
                updateUI();
            }
        });

        ButtonImgBundle capsBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_caps.png"), 1);
        ButtonImgBundle capsActiveBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_caps_active.png"), 1);
        ImagedButton capsButton = new ImagedButton(capsBtnBundle);
        capsButton.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent evt) {
                CAPS_ = ((CAPS_ == CAPS_OFF) ? CAPS_ON : CAPS_OFF);
                capsButton.setImage((CAPS_ == CAPS_ON) ? capsActiveBtnBundle : capsBtnBundle);
                updateUI();
            }
        });

        ButtonImgBundle langENBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_lang_en.png"), 1);
        ButtonImgBundle langRUBtnBundle = new ButtonImgBundle(SkinResourceBundle.getImage("vk_lang_ru.png"), 1);
        ImagedButton langButton = new ImagedButton(langENBtnBundle);
        langButton.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent evt) {
                LANG_ = ((LANG_ == LANG_EN) ? LANG_RU : LANG_EN);
                langButton.setImage((LANG_ == LANG_RU) ? langRUBtnBundle : langENBtnBundle);
                updateUI();
            }
        });

        // Row 0 holds only the language button; the layout aligns it to the leading edge and
        // centres the other rows.
        buttons = new JComponent[][]{{
            langButton,
        }, {
            new KeyButton("1!1!1!1!", this), new KeyButton("2@2@2@2@", this),
            new KeyButton("3#3#3#3#", this), new KeyButton("4$4$4$4$", this),
            new KeyButton("5%5%5%5%", this), new KeyButton("6^6^6^6^", this),
            new KeyButton("7&7&7&7&", this), new KeyButton("8*8*8*8*", this),
            new KeyButton("9(9(9(9(", this), new KeyButton("0)0)0)0)", this),
            new KeyButton("-_-_-_-_", this), new KeyButton("=+=+=+=+", this),
            backButton
        }, {
            new KeyButton("qQQq\u0439\u0419\u0419\u0439", this), new KeyButton("wWWw\u0446\u0426\u0426\u0446", this),
            new KeyButton("eEEe\u0443\u0423\u0423\u0443", this), new KeyButton("rRRr\u043a\u041a\u041a\u043a", this),
            new KeyButton("tTTt\u0435\u0415\u0415\u0435", this), new KeyButton("yYYy\u043d\u041d\u041d\u043d", this),
            new KeyButton("uUUu\u0433\u0413\u0413\u0433", this), new KeyButton("iIIi\u0448\u0428\u0428\u0448", this),
            new KeyButton("oOOo\u0449\u0429\u0429\u0449", this), new KeyButton("pPPp\u0437\u0417\u0417\u0437", this),
            new KeyButton("[{[{\u0445\u0425\u0425\u0445", this), new KeyButton("]}]}\u044a\u042a\u042a\u044a", this),
            new KeyButton("\\|\\|\\|\\|", this)
        }, {
            new KeyButton("aAAa\u0444\u0424\u0424\u0444", this), new KeyButton("sSSs\u044b\u042b\u042b\u044b", this),
            new KeyButton("dDDd\u0432\u0412\u0412\u0432", this), new KeyButton("fFFf\u0430\u0410\u0410\u0430", this),
            new KeyButton("gGGg\u043f\u041f\u041f\u043f", this), new KeyButton("hHHh\u0440\u0420\u0420\u0440", this),
            new KeyButton("jJJj\u043e\u041e\u041e\u043e", this), new KeyButton("kKKk\u043b\u041b\u041b\u043b", this),
            new KeyButton("lLLl\u0434\u0414\u0414\u0434", this), new KeyButton(";:;:\u0436\u0416\u0416\u0436", this),
            new KeyButton("'\"'\"\u044d\u042d\u042d\u044d", this), new KeyButton("`~`~\u0451\u0401\u0401\u0451", this)
        }, {
            shiftButton, new KeyButton("zZZz\u044f\u042f\u042f\u044f", this),
            new KeyButton("xXXx\u0447\u0427\u0427\u0447", this), new KeyButton("cCCc\u0441\u0421\u0421\u0441", this),
            new KeyButton("vVVv\u043c\u041c\u041c\u043c", this), new KeyButton("bBBb\u0438\u0418\u0418\u0438", this),
            new KeyButton("nNNn\u0442\u0422\u0422\u0442", this), new KeyButton("mMMm\u044c\u042c\u042c\u044c", this),
            new KeyButton(",<,<\u0431\u0411\u0411\u0431", this), new KeyButton(".>.>\u044e\u042e\u042e\u044e", this),
            new KeyButton("/?/?/?/?", this)
        }, { capsButton, blankButton, enterButton }};

        // Must run after the grid is built, since it adds listeners to enterButton and to the
        // fields.
        initEvents();
    }

    char[] getPassword() {
        // Returns the characters of the field at index 0; the two methods below do the same for
        // indices 1 and 2.
        return pwdFields[0].getPassword().clone();
    }

    public char[] getInitialPassword() {
        return pwdFields[1].getPassword().clone();
    }

    public char[] getConfirmPassword() {
        return pwdFields[2].getPassword().clone();
    }

    private Action enterHandler;

    void setEnterHandler(Action enterHandler) {
        this.enterHandler = enterHandler;
    }
    
    private void onEnter() {
        // Does nothing until the dialog sets a handler during its own initEvents.
        if(enterHandler != null) enterHandler.execute();
    }
    
    private void initEvents() {

        // Any caret change, including the ones caused by setText in enterKey and delKey, re-checks
        // the validator, so the Enter image tracks the current input.
        for(JPasswordField pwdField : pwdFields) {
            pwdField.addCaretListener(evt->{
                enterButton.setImage((validator.validate()) ? enterActiveBtnBundle : enterBtnBundle);
                enterButton.updateUI();
            });
        }

        enterButton.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent evt) {
                onEnter();
            }
        });
    }
    
    /**
     * Only the first field that has focus is edited; if no field has focus, the key is dropped.
     */
    void enterKey(String key) {
        for(JPasswordField pwdField : pwdFields) {
            if(pwdField.hasFocus()) {
                enterKey(key, pwdField);
                break;
            }
        }
    }
        
    private void delKey() {
        for(JPasswordField pwdField : pwdFields) {
            if(pwdField.hasFocus()) {
                delKey(pwdField);
                break;
            }
        }
    }

    /**
     * Replaces the selection with the key and puts the caret one past the start, e.g. "abc" with
     * "b" selected (1..2) and key "x" gives "axc" with the caret at 2; with no selection, start
     * equals end, so this becomes a plain insert.
     */
    private void enterKey(String key, JPasswordField pwdField) {
        int start = pwdField.getSelectionStart(), end = pwdField.getSelectionEnd();
        String str = new String(pwdField.getPassword());
        str = str.substring(0, start) + key + str.substring(end, str.length());
        pwdField.setText(str);

        pwdField.setCaretPosition(start + 1);
        if(SHIFT_ == SHIFT_ON) {
            SHIFT_ = SHIFT_OFF;
            shiftButton.setImage(shiftBtnBundle);
            updateUI();
        }
    }

    /**
     * With no selection this deletes the character before the caret: "abc" with the caret at 3
     * gives "ab" and caret 2. With a selection it removes the selection: 0..2 gives "c" and caret
     * 0. If end is 0, nothing is left to delete, and the field stays unchanged.
     */
    private void delKey(JPasswordField pwdField) {
        int start = pwdField.getSelectionStart(), end = pwdField.getSelectionEnd();
        String str = new String(pwdField.getPassword());
        if(end > 0) {
            start = (start == end) ? start - 1 : start;
            str = str.substring(0, start) + str.substring(end, str.length());
            pwdField.setText(str);
            pwdField.setCaretPosition(start);
        }
    }

    /**
     * Calls updateUI on every component in the grid so each can redraw itself for the new shift,
     * caps or language state.
     */
    private void updateUI() {
        for(JComponent[] btn1 : buttons)
            for(JComponent btn : btn1) btn.updateUI();
    }

    /**
     * Returns a centred parallel group that holds one sequential row per grid line, each followed
     * by a 0..MAX gap so that shorter rows can float inside the widest one.
     */
    GroupLayout.Group getSequentialGroup(GroupLayout layout) {
        GroupLayout.ParallelGroup groups = layout.createParallelGroup(GroupLayout.Alignment.CENTER);

        for(int i = 0; i < buttons.length; i++) {
            GroupLayout.ParallelGroup groupAll = layout.createParallelGroup(
                    (i == 0) ? GroupLayout.Alignment.LEADING : GroupLayout.Alignment.CENTER);
            GroupLayout.SequentialGroup group = layout.createSequentialGroup();
            for(JComponent btn : buttons[i]) group.addComponent(btn);
            groups.addGroup(groupAll.addGroup(group).addGap(0, 0, Short.MAX_VALUE));
        }
        return groups;
    }

    /**
     * Baseline-aligned group for a single row, used by the vertical layout; line must lie between
     * 0 and 5, or the array index fails.
     */
    GroupLayout.Group getParallelGroup(GroupLayout layout, int line) {
        GroupLayout.ParallelGroup group = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
        for(JComponent btn : buttons[line]) group.addComponent(btn);
        return group;
    }

}
