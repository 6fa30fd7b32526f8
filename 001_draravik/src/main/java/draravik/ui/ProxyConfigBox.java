/*
 * Drives a proxy settings form whose controls come from ProxyConfigBoxBase, copying a
 * WFProxyConfig into the fields on load and back out on save. loadData goes through populate and
 * applyConfig, which pick the policy radio button, fill the HTTP, HTTPS and SOCKS address and port
 * fields from the stored list, and then set which controls are enabled. saveData goes through
 * saveConfig and saveProxyList, which rebuild the policy string and a new proxy list from the
 * fields. While the same-settings box is checked, listeners copy each HTTP address or port edit
 * into the HTTPS and SOCKS fields.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

import draravik.config.ProxyInfo;
import draravik.config.WFProxyConfig;

public class ProxyConfigBox extends ProxyConfigBoxBase {
    private String proxyPolicy; // NO_PROXY, USE_SYSTEM_SETTINGS, CUSTOM_PROXY
    private List<ProxyInfo> proxyList = new ArrayList<>();

    public ProxyConfigBox() {
        // Mirrors HTTP edits into the other two protocols only while the shared-settings box is
        // checked, including edits made by code such as applyConfig and clearFields.
        httpAddressField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (useSameSettingsCheckBox.isSelected()) {
                httpsAddressField.setText(newValue);
                socksAddressField.setText(newValue);
            }
        });
        httpPortField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (useSameSettingsCheckBox.isSelected()) {
                httpsPortField.setText(newValue);
                socksPortField.setText(newValue);
            }
        });
    }

    @Override
    @FXML
    protected void cbUseSameProxySettingsAllPressed(ActionEvent actionEvent) {
        boolean checked = useSameSettingsCheckBox.isSelected();
        // Checking copies the current HTTP values once, and later edits follow through the
        // constructor's listeners. Unchecking keeps the copied text but enables the separate
        // fields.
        if (checked) {
            String address, port;
            address = httpAddressField.getText();
            port = httpPortField.getText();
            httpsAddressField.setText(address);
            httpsPortField.setText(port);
            socksAddressField.setText(address);
            socksPortField.setText(port);
        }
        setSeparateProxyFieldsEnabled(!checked);
    }

    @Override
    @FXML
    protected void cbRequiresAuthenticationPressed(ActionEvent actionEvent) {
        setAuthFieldsEnabled(requiresAuthCheckBox.isSelected());
    }

    @Override
    @FXML
    protected void rbNoProxyPressed(ActionEvent actionEvent) {
        // No proxy and system settings both disable the manual controls; saveConfig reads the
        // selected radio button itself to decide the policy.
        setManualProxyEnabled(false);
    }

    @Override
    @FXML
    protected void rbUseSystemProxyPressed(ActionEvent actionEvent) {
        setManualProxyEnabled(false);
    }

    @Override
    @FXML
    protected void rbManualProxyPressed(ActionEvent actionEvent) {
        setManualProxyEnabled(true);
    }

    @Override
    @FXML
    protected void btnSavePressed(ActionEvent actionEvent) {
        trySave();
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent actionEvent) {
        cancelEdit();
    }

    /**
     * The HTTP fields and both checkboxes follow the manual policy directly. The HTTPS/SOCKS
     * fields are enabled only when manual is on and shared settings is off, and the credential
     * fields only when manual is on and authentication is checked.
     */
    private void setManualProxyEnabled(boolean yes) {
        boolean no = !yes;
        useSameSettingsCheckBox.setDisable(no);
        requiresAuthCheckBox.setDisable(no);
        httpAddressLabel.setDisable(no);
        httpAddressField.setDisable(no);
        httpPortLabel.setDisable(no);
        httpPortField.setDisable(no);
        setSeparateProxyFieldsEnabled(!useSameSettingsCheckBox.isSelected() && yes);
        setAuthFieldsEnabled(requiresAuthCheckBox.isSelected() && yes);
    }

    private void setSeparateProxyFieldsEnabled(boolean yes) {
        httpsAddressLabel.setDisable(!yes);
        httpsAddressField.setDisable(!yes);
        httpsPortLabel.setDisable(!yes);
        httpsPortField.setDisable(!yes);
        socksAddressLabel.setDisable(!yes);
        socksAddressField.setDisable(!yes);
        socksPortLabel.setDisable(!yes);
        socksPortField.setDisable(!yes);
    }

    private void setAuthFieldsEnabled(boolean yes) {
        usernameLabel.setDisable(!yes);
        usernameField.setDisable(!yes);
        passwordLabel.setDisable(!yes);
        passwordField.setDisable(!yes);
    }


    @Override
    protected boolean validate() {
        // Only the manual policy is checked. With shared settings, or when neither HTTPS nor SOCKS
        // has both an address and a port, an HTTP address and a numeric port are required. A failed check surfaces as
        // InvalidInputException and yields false.
        try {
            if (manualProxyRadio.isSelected()) {
                // Example: with shared settings off, an HTTPS address and port 3128 make any true,
                // so the HTTP fields may stay empty. With shared settings on, any is always false.
                boolean any = !useSameSettingsCheckBox.isSelected() && (allNotEmpty(httpsAddressField, httpsPortField)
                        || allNotEmpty(socksAddressField, socksPortField));
                if (!any) {
                    // without a complete HTTPS or SOCKS entry the HTTP address and port are required
                    requireText(httpAddressField, httpAddressLabel);
                    requireNumber(httpPortField, "You need to specify a valid port number e.g. 8080");
                }
            }
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }

    protected void populate(WFProxyConfig data) {
        this.data = data;
        // The credentials and the authentication checkbox are set before applyConfig, because its
        // final setManualProxyEnabled call reads that checkbox to enable the credential fields.
        boolean reqAuth = data.isRequiresAuthentication();
        String userName = data.getUsername();
        String password = data.getPassword();
        usernameField.setText(userName);
        passwordField.setText(password);
        requiresAuthCheckBox.setSelected(reqAuth);
        applyConfig(data.getProxyPolicy(),
                data.getCustomProxiesList(),
                data.isUseSameProxySettingsForAllProtocols());
    }

    protected void saveConfig(WFProxyConfig data) {
        // If no policy radio button is selected, the policy falls back to USE_SYSTEM_SETTINGS.
        data.setProxyPolicy(noProxyRadio.isSelected() ? "NO_PROXY" : systemProxyRadio.isSelected() ?
                "USE_SYSTEM_SETTINGS" : manualProxyRadio.isSelected() ? "CUSTOM_PROXY" : "USE_SYSTEM_SETTINGS");
        data.setRequiresAuthentication(requiresAuthCheckBox.isSelected());
        data.setUsername(usernameField.getText());
        data.setPassword(passwordField.getText());
        data.setUseSameProxySettingsForAllProtocols(useSameSettingsCheckBox.isSelected());
        saveProxyList(data);
    }

    @Override
    protected void prepareShow() {
        // Runs the base preparation first, then puts the form into the no-proxy state so values
        // from an earlier showing do not carry over.
        super.prepareShow();
        reset();
    }

    private void reset() {
        usernameField.setText(null);
        passwordField.setText(null);
        requiresAuthCheckBox.setSelected(false);
        noProxyRadio.setSelected(true);
        setManualProxyEnabled(false);
        clearFields();
        proxyPolicy = "NO_PROXY";
    }

    private void clearFields() {
        // Checked first, so clearing the HTTP fields below also clears HTTPS and SOCKS through the
        // listeners.
        useSameSettingsCheckBox.setSelected(true);
        proxyList.clear();

        httpAddressField.setText(null);
        httpPortField.setText(null);
        httpsAddressField.setText(null);
        httpsPortField.setText(null);
        socksAddressField.setText(null);
        socksPortField.setText(null);
    }

    private void applyConfig(String policy, List<ProxyInfo> proxyList, boolean sameAll) {
        clearFields();
        // The shared flag is applied before the fields are filled, so when it is true the
        // listeners copy the HTTP entry into HTTPS and SOCKS as well.
        useSameSettingsCheckBox.setSelected(sameAll);
        // A null policy counts as no proxy; any other unrecognised string leaves the radio buttons
        // as they were.
        if ("NO_PROXY".equals(policy) || policy == null) {
            noProxyRadio.setSelected(true);
        } else if ("USE_SYSTEM_SETTINGS".equals(policy)) {
            systemProxyRadio.setSelected(true);
        } else if ("CUSTOM_PROXY".equals(policy)) {
            manualProxyRadio.setSelected(true);
        }
        if (proxyList != null && !proxyList.isEmpty()) {
            for (ProxyInfo pInfo : proxyList) {
                TextField addressField, portField;
                if (pInfo.getType().equals("HTTP")) {
                    addressField = httpAddressField;
                    portField = httpPortField;
                } else if (pInfo.getType().equals("HTTPS")) {
                    addressField = httpsAddressField;
                    portField = httpsPortField;
                } else if (pInfo.getType().equals("SOCKS")) {
                    addressField = socksAddressField;
                    portField = socksPortField;
                } else {
                    // Type names must match exactly, and any other type aborts the load with this
                    // exception.
                    throw new RuntimeException("invalid proxy server type");
                }
                addressField.setText(pInfo.getAddress());
                setPortText(portField, pInfo.getPort());
                // With shared settings the loop stops after the HTTP entry, so later HTTPS or
                // SOCKS entries are not loaded over the mirrored values.
                if (addressField == httpAddressField && sameAll) {
                    break;
                }
            }
        }
        // Enablement is recomputed last, once both checkboxes and the policy radio button hold
        // their loaded state.
        setManualProxyEnabled(manualProxyRadio.isSelected());
    }

    private void setPortText(TextField portField, int port) {
        // A negative port, such as the -1 that saveProxyList writes for a blank port, is shown as
        // an empty field.
        if (port < 0) {
            portField.setText(null);
        } else {
            portField.setText(String.valueOf(port));
        }
    }

    private void saveProxyList(WFProxyConfig data) {
        boolean sameAll = useSameSettingsCheckBox.isSelected();
        data.setUseSameProxySettingsForAllProtocols(sameAll);
        List<ProxyInfo> proxyList = new ArrayList<>();
        String httpAddress = httpAddressField.getText();
        String httpPort = httpPortField.getText();
        // A blank or whitespace-only address produces no entry, and both address and port are
        // trimmed before they are stored.
        if (httpAddress != null && !httpAddress.trim().isEmpty()) {
            ProxyInfo pi = new ProxyInfo();
            pi.setType("HTTP");
            pi.setAddress(httpAddress.trim());
            // A blank port is stored as -1; a non-numeric port makes Integer.parseInt throw
            // NumberFormatException.
            pi.setPort(httpPort != null && !httpPort.trim().isEmpty() ? Integer.parseInt(httpPort.trim()) : -1);
            proxyList.add(pi);
        }
        // With shared settings only the HTTP entry is stored, even though the other fields show
        // copies of it.
        if (!sameAll) {
            String httpsAddress = httpsAddressField.getText();
            String httpsPort = httpsPortField.getText();
            if (httpsAddress != null && !httpsAddress.trim().isEmpty()) {
                ProxyInfo pi = new ProxyInfo();
                pi.setType("HTTPS");
                pi.setAddress(httpsAddress.trim());
                pi.setPort(httpsPort != null && !httpsPort.trim().isEmpty() ? Integer.parseInt(httpsPort.trim()) : -1);
                proxyList.add(pi);
            }
            String socksAddress = socksAddressField.getText();
            String socksPort = socksPortField.getText();
            if (socksAddress != null && !socksAddress.trim().isEmpty()) {
                ProxyInfo pi = new ProxyInfo();
                pi.setType("SOCKS");
                pi.setAddress(socksAddress.trim());
                pi.setPort(socksPort != null && !socksPort.trim().isEmpty() ? Integer.parseInt(socksPort.trim()) : -1);
                proxyList.add(pi);
            }
        }
        data.setCustomProxiesList(proxyList);
    }

    private boolean allEmpty(TextInputControl... fields) {
        for (TextInputControl field : fields) {
            String value = field.getText();
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every given field has non-whitespace text; with no fields passed it returns
     * true.
     */
    private boolean allNotEmpty(TextInputControl... fields) {
        for (TextInputControl field : fields) {
            String value = field.getText();
            if (value == null || value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void saveData(Object data) {
        saveConfig((WFProxyConfig)data);
    }

    @Override
    protected void loadData(Object data) {
        populate((WFProxyConfig)data);
    }
}
