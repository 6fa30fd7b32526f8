/*
 * Backs a proxy settings dialog that fills form controls from a WFProxyConfig and writes the form
 * back into a config. The user can pick no proxy, system settings, or manual HTTP, HTTPS and SOCKS
 * address and port pairs with optional credentials. Loading sets the shared-settings box before
 * filling any field, because the listeners added in init copy HTTP text into the HTTPS and SOCKS
 * fields whenever that box is ticked. Each radio button or check box change goes through the
 * update helpers, which enable or disable field groups from the current selections. Validation,
 * confirm and cancel use the inherited DialogController hooks.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;

import draravik.config.ProxyInfo;
import draravik.config.WFProxyConfig;

public class ProxyConfigBoxController extends DialogController {

    private String proxyPolicy;

    private List<ProxyInfo> proxyList = new ArrayList<ProxyInfo>();

    @FXML
    private Label lbHttpProxy;

    @FXML
    private Label lbHttpsProxy;

    @FXML
    private Label lbSocksProxy;

    @FXML
    private TextField tfHttpProxyAddr;

    @FXML
    private TextField tfHttpProxyPort;

    @FXML
    private TextField tfHttpsProxyAddr;

    @FXML
    private TextField tfSocksProxyAddr;

    @FXML
    private TextField tfHttpsProxyPort;

    @FXML
    private TextField tfSocksProxyPort;

    @FXML
    private CheckBox cbUseSameProxySettingsAll;

    @FXML
    private Label lbUsername;

    @FXML
    private Label lbPassword;

    @FXML
    private TextField tfUsername;

    @FXML
    private PasswordField tfPassword;

    @FXML
    private Insets x1;

    @FXML
    private CheckBox cbRequiresAuthentication;

    @FXML
    private RadioButton rbNoProxy;

    @FXML
    private ToggleGroup rbGrpProxySel;

    @FXML
    private RadioButton rbUseSystemProxy;

    @FXML
    private RadioButton rbManualProxy;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private Label lbHttpProxyPort;

    @FXML
    private Label lbHttpsProxyPort;

    @FXML
    private Label lbSocksProxyPort;

    @FXML
    private void cbUseSameProxySettingsAllPressed(ActionEvent e) {
        // Ticking copies the current HTTP pair into the HTTPS and SOCKS fields once, and the init
        // listeners keep them in step while the box stays ticked. Unticking leaves the copied text
        // in place but re-enables those fields for editing.
        boolean val = cbUseSameProxySettingsAll.isSelected();
        if (val == true) {
            String proxyAddr1 = tfHttpProxyAddr.getText();
            String proxyPort1 = tfHttpProxyPort.getText();
            tfHttpsProxyAddr.setText(proxyAddr1);
            tfHttpsProxyPort.setText(proxyPort1);
            tfSocksProxyAddr.setText(proxyAddr1);
            tfSocksProxyPort.setText(proxyPort1);

        }
        updateSecondaryProxyFields(!val);
    }

    @FXML
    private void cbRequiresAuthenticationPressed(ActionEvent e) {
        boolean val = cbRequiresAuthentication.isSelected();
        updateAuthFields(val);
    }

    @FXML
    private void rbNoProxyPressed(ActionEvent e) {
        // Both non-manual policies disable the whole manual section, including the two check
        // boxes.
        updateManualProxyFields(false);
    }

    @FXML
    private void rbUseSystemProxyPressed(ActionEvent e) {
        updateManualProxyFields(false);
    }

    @FXML
    private void rbManualProxyPressed(ActionEvent e) {
        updateManualProxyFields(true);
    }

    @FXML
    private void btnSavePressed(ActionEvent e) {
        confirm();
    }

    @FXML
    private void btnCancelPressed(ActionEvent e) {
        cancelEdit();
    }

    /**
     * Enables the two check boxes and the HTTP pair only in manual mode, then derives the
     * dependent groups. For example, manual mode with shared settings ticked and authentication
     * unticked leaves the HTTPS, SOCKS and credential fields disabled while HTTP stays editable.
     */
    private void updateManualProxyFields(boolean val) {
        boolean disable = !val;
        cbUseSameProxySettingsAll.setDisable(disable);
        cbRequiresAuthentication.setDisable(disable);

        lbHttpProxy.setDisable(disable);
        tfHttpProxyAddr.setDisable(disable);
        lbHttpProxyPort.setDisable(disable);
        tfHttpProxyPort.setDisable(disable);
        updateSecondaryProxyFields(!cbUseSameProxySettingsAll.isSelected() && val);
        updateAuthFields(cbRequiresAuthentication.isSelected() && val);
    }

    /**
     * True enables and false disables the HTTPS and SOCKS label and field pairs together.
     */
    private void updateSecondaryProxyFields(boolean val) {
        lbHttpsProxy.setDisable(!val);
        tfHttpsProxyAddr.setDisable(!val);
        lbHttpsProxyPort.setDisable(!val);
        tfHttpsProxyPort.setDisable(!val);

        lbSocksProxy.setDisable(!val);
        tfSocksProxyAddr.setDisable(!val);
        lbSocksProxyPort.setDisable(!val);
        tfSocksProxyPort.setDisable(!val);
    }

    private void updateAuthFields(boolean val) {
        lbUsername.setDisable(!val);
        tfUsername.setDisable(!val);
        lbPassword.setDisable(!val);
        tfPassword.setDisable(!val);
    }

    @Override
    protected void init() {
        // Mirrors every HTTP address change into the HTTPS and SOCKS address fields while shared
        // settings are ticked, including setText calls made during loading and clearing.
        tfHttpProxyAddr.textProperty().addListener((obs, old, val) -> {
            if (cbUseSameProxySettingsAll.isSelected()) {
                tfHttpsProxyAddr.setText(val);
                tfSocksProxyAddr.setText(val);
            }
        });
        tfHttpProxyPort.textProperty().addListener((obs, old, val) -> {
            if (cbUseSameProxySettingsAll.isSelected()) {
                tfHttpsProxyPort.setText(val);
                tfSocksProxyPort.setText(val);
            }
        });
    }

    @Override
    protected boolean validate() {
        try {
            // Only manual mode has anything to check; the other policies always pass.
            if (rbManualProxy.isSelected()) {
                //the http proxy is required unless an https or socks proxy is entered
                boolean httpsFilled = areFilled(tfHttpsProxyAddr, tfHttpsProxyPort);
                boolean socksFilled = areFilled(tfSocksProxyAddr, tfSocksProxyPort);
                // The HTTP pair is checked when shared settings are on, or when neither the HTTPS
                // nor the SOCKS pair has both address and port filled in.
                boolean useSame = cbUseSameProxySettingsAll.isSelected();
                // True only when shared settings are off and at least one other pair is complete.
                // Example: with shared settings off and an HTTPS host and 8443 filled but HTTP
                // blank, this is true and the HTTP pair may stay empty. With shared settings on,
                // it is false, so the HTTP address and port become mandatory.
                boolean httpFilled = !useSame && (httpsFilled || socksFilled);
                if (!httpFilled) {
                    requireNonBlank(tfHttpProxyAddr, lbHttpProxy);
                    requireNumber(tfHttpProxyPort, "You need to specify a valid port number e.g. 8080");
                } else if (areFilled(tfHttpProxyAddr, tfHttpProxyPort)) {
                    requireNumber(tfHttpProxyPort, "You need to specify a valid port number e.g. 8080");
                }
                // Complete HTTPS and SOCKS pairs have their ports checked only when they are
                // independent of HTTP.
                if (!useSame && httpsFilled) {
                    requireNumber(tfHttpsProxyPort, "You need to specify a valid port number e.g. 8080");
                }
                if (!useSame && socksFilled) {
                    requireNumber(tfSocksProxyPort, "You need to specify a valid port number e.g. 8080");
                }
            }
            return true;
        } catch (InvalidInputException e) {
            return false;
        }
    }

    protected void loadConfig(WFProxyConfig data) {
        this.data = data;
        boolean requiresAuth = data.isRequiresAuthentication();
        String username = data.getUsername();
        String password = data.getPassword();
        tfUsername.setText(username);
        tfPassword.setText(password);
        cbRequiresAuthentication.setSelected(requiresAuth);
        String policyName = data.getProxyPolicy();
        List<ProxyInfo> list = data.getCustomProxiesList();
        boolean sameSettings = data.isUseSameProxySettingsForAllProtocols();
        loadProxies(policyName, list, sameSettings);
    }

    protected void saveConfig(WFProxyConfig config) {
        // Maps the selected radio button to its policy name, and falls back to USE_SYSTEM_SETTINGS
        // when none is selected.
        config.setProxyPolicy(rbNoProxy.isSelected() ? "NO_PROXY" : rbUseSystemProxy.isSelected() ? "USE_SYSTEM_SETTINGS" : rbManualProxy.isSelected() ? "CUSTOM_PROXY" : "USE_SYSTEM_SETTINGS");
        config.setRequiresAuthentication(cbRequiresAuthentication.isSelected());
        config.setUsername(tfUsername.getText());
        config.setPassword(tfPassword.getText());
        config.setUseSameProxySettingsForAllProtocols(cbUseSameProxySettingsAll.isSelected());
        saveProxyList(config);
    }

    @Override
    protected void save(Object object) {
        saveConfig((WFProxyConfig) object);
    }

    @Override
    protected void load(Object object) {
        loadConfig((WFProxyConfig) object);
    }

    @Override
    protected void resetState() {
        super.resetState();
        // Returns the form to no proxy, no credentials, shared settings ticked, and all proxy
        // fields empty, with the manual section disabled.
        reset();
    }

    private void reset() {
        tfUsername.setText(null);
        tfPassword.setText(null);
        cbRequiresAuthentication.setSelected(false);
        rbNoProxy.setSelected(true);
        updateManualProxyFields(false);
        clearProxyFields();
        proxyPolicy = "NO_PROXY";
    }

    private void clearProxyFields() {
        // The shared box is ticked before clearing, so clearing the HTTP pair also pushes null
        // into the HTTPS and SOCKS fields through the init listeners.
        cbUseSameProxySettingsAll.setSelected(true);
        proxyList.clear();
        tfHttpProxyAddr.setText(null);
        tfHttpProxyPort.setText(null);
        tfHttpsProxyAddr.setText(null);
        tfHttpsProxyPort.setText(null);
        tfSocksProxyAddr.setText(null);
        tfSocksProxyPort.setText(null);
    }

    private void loadProxies(String policyName, List<ProxyInfo> list, boolean useSameProxySettings) {
        clearProxyFields();
        // This must be set before any field is filled so the listeners know whether to mirror the
        // HTTP pair.
        cbUseSameProxySettingsAll.setSelected(useSameProxySettings);
        // A null policy is treated as no proxy; an unrecognised name leaves the radio selection as
        // it was.
        if ("NO_PROXY".equals(policyName) || policyName == null) {
            rbNoProxy.setSelected(true);
        } else if ("USE_SYSTEM_SETTINGS".equals(policyName)) {
            rbUseSystemProxy.setSelected(true);
        } else if ("CUSTOM_PROXY".equals(policyName)) {
            rbManualProxy.setSelected(true);
        }
        if (list != null && !list.isEmpty()) {
            for (ProxyInfo info : list) {
                TextField textField = null;
                TextField portField = null;
                // Each entry is routed by its type string, and a later entry of the same type
                // overwrites an earlier one. Any type other than HTTP, HTTPS or SOCKS aborts
                // loading with a RuntimeException.
                if (info.getType().equals("HTTP")) {
                    textField = tfHttpProxyAddr;
                    portField = tfHttpProxyPort;
                } else if (info.getType().equals("HTTPS")) {
                    textField = tfHttpsProxyAddr;
                    portField = tfHttpsProxyPort;
                } else if (info.getType().equals("SOCKS")) {
                    textField = tfSocksProxyAddr;
                    portField = tfSocksProxyPort;
                } else {
                    throw new RuntimeException("invalid proxy server type");
                }
                textField.setText(info.getAddress());
                setPortField(portField, info.getPort());

                // With shared settings, filling the HTTP pair has already mirrored it into the
                // other fields, so the loop stops and later entries cannot overwrite those
                // mirrored values.
                if (textField == tfHttpProxyAddr && useSameProxySettings) {
                    break;
                }
            }
        }
        // Runs last so the enabled states match the radio button and check boxes just restored.
        updateManualProxyFields(rbManualProxy.isSelected());
    }

    private void setPortField(TextField tfPort, int port) {
        // A negative port means no port. saveProxyList stores -1 for a blank port field, and -1
        // comes back here as an empty field, while 3128 becomes the text "3128".
        if (port < 0) {
            tfPort.setText(null);
        } else {
            tfPort.setText(String.valueOf(port));
        }
    }

    private void saveProxyList(WFProxyConfig config) {
        boolean useSame = cbUseSameProxySettingsAll.isSelected();
        config.setUseSameProxySettingsForAllProtocols(useSame);
        List<ProxyInfo> list = new ArrayList<>();
        String addr = tfHttpProxyAddr.getText();
        String port = tfHttpProxyPort.getText();
        // Only a non-blank address produces an entry; the address is trimmed, and a blank port is
        // stored as -1.
        if (addr != null && !addr.trim().isEmpty()) {
            ProxyInfo info = new ProxyInfo();
            info.setType("HTTP");
            info.setAddress(addr.trim());
            info.setPort((port != null && !port.trim().isEmpty()) ? Integer.parseInt(port.trim()) : -1);
            list.add(info);
        }

        // With shared settings only the HTTP entry is saved, since the other fields just mirror
        // it; loadProxies restores them from that single entry.
        if (!useSame) {
            addr = tfHttpsProxyAddr.getText();
            port = tfHttpsProxyPort.getText();
            if (addr != null && !addr.trim().isEmpty()) {
                ProxyInfo info = new ProxyInfo();
                info.setType("HTTPS");
                info.setAddress(addr.trim());
                info.setPort((port != null && !port.trim().isEmpty()) ? Integer.parseInt(port.trim()) : -1);
                list.add(info);
            }

            addr = tfSocksProxyAddr.getText();
            port = tfSocksProxyPort.getText();
            if (addr != null && !addr.trim().isEmpty()) {
                ProxyInfo info = new ProxyInfo();
                info.setType("SOCKS");
                info.setAddress(addr.trim());
                info.setPort((port != null && !port.trim().isEmpty()) ? Integer.parseInt(port.trim()) : -1);
                list.add(info);
            }
        }

        config.setCustomProxiesList(list);
    }

    /**
     * Returns true when every input is null or whitespace, stopping at the first field that holds
     * text.
     */
    private boolean areEmpty(TextInputControl... inputs) {
        for (TextInputControl input : inputs) {
            String text = input.getText();
            if (text != null && !text.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when every input holds non-whitespace text; null and blank both count as
     * unfilled.
     */
    private boolean areFilled(TextInputControl... inputs) {
        for (TextInputControl input : inputs) {
            String text = input.getText();
            if (text == null || text.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
