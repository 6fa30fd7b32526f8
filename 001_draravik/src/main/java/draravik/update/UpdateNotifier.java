/*
 * Checks for updates and acts on the result. checkForUpdates points the checker at the configured
 * url and fetches UpdateInfo on the calling thread. A newer application version shows a link that
 * opens the release page. A newer lfd version starts a MinorUpdateDownloader when config allows
 * automatic minor updates. Link changes are posted to the JavaFX thread. If no info comes back or
 * the check fails, the link is taken out of its container.
 */
package draravik.update;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import app.ui.widgets.MessageDisplay;
import draravik.DraraVik;
import draravik.config.WFAppConfig;
import draravik.parse.FxSupport;

/**
 * Class to handle the notifiying user about a general update. Shows a link and
 * message about an update and triggers a fully downloadable update if the user
 * wants to.
 */
public class UpdateNotifier {

    private static final Logger LOGGER = Logger.getLogger(UpdateNotifier.class.getName());

    private MessageDisplay messageSink;

    private final Pane container;

    private final Hyperlink updateLink;

    private String downloadUrl;

    /**
     * One checker and one link handler serve every check; the handler's url is replaced each time
     * a newer version is found.
     */
    private final UpdateChecker checker = new UpdateChecker();
    private final UpdateLinkHandler linkHandler = new UpdateLinkHandler();

    /**
     * The icon is loaded in the background and shared by every instance through this static field.
     */
    private static final Image infoIcon = new Image("/app_icons/Information-16x16.png", true);
    private ImageView iconView;

    public UpdateNotifier(MessageDisplay messageSink, Pane container, Hyperlink updateLink, String url) {
        this.messageSink = messageSink;
        this.container = container;
        this.updateLink = updateLink;
        this.downloadUrl = url;
        this.iconView = new ImageView(infoIcon);
    }

    public void checkForUpdates() {

        // This is the update-check url, not a download url. If it is null, building the request
        // throws NullPointerException, which is not caught below.
        checker.setUrl(getDownloadUrl());
        try {
            // the update check can throw these checked exceptions without declaring them
            if (false) {
                // Java rejects a catch of checked exceptions that the try block cannot throw, so
                // these unreachable throws let the catch clause below compile.
                throw (IOException) null;
            }
            if (false) {
                throw (InterruptedException) null;
            }
            WFAppConfig appConfig = DraraVik.getConfig();
            // The same minor version is sent to the checker and passed to the downloader as the
            // app version.
            int currentAppVersion = DraraVik.VERSION_MINOR;
            int currentLfdVersion = appConfig.getAppLfdVersion();

            UpdateInfo info = checker.fetchUpdateInfo(currentAppVersion);

            if (info != null) {

                // update notice for the full application
                if (currentAppVersion < info.getVersion()) {
                    
                    // Only a strictly greater server version shows the link; an equal version does
                    // nothing.
                    linkHandler.setUrl(info.getUrl());

                    String linkText = buildMessage(info);
                    showUpdateLink(linkText, linkHandler);
                }

                // perform a minor update of the 'lfd' file
                if (info.getLfdVersion() > currentLfdVersion) {
                    // For example, a stored lfd version of 3 and a server value of 4 trigger the
                    // minor update, while 4 and 4 do not.
                    LOGGER.fine("uiflfd: " + info.getLfdVersion() + " currlfdv: " + currentLfdVersion);
                    
                    if (appConfig.isAutoDownloadMinorUpdates()) {
                        // Each minor update gets its own downloader. Its listener saves the new
                        // lfd version to config only after a successful download.
                        new MinorUpdateDownloader(messageSink).startDownload(currentAppVersion, info.getLfdVersion(), info.getLfdUrl(), DraraVik.LFD_PATH);
                    } else {
                        // This message stays up far longer than the 15000 the downloader uses for
                        // its result.
                        messageSink.showMessage("Could not perform minor update as it has been disabled in Settings.", 500_000);
                    }
                }
                // Returning whenever info was parsed leaves the link as it is, even when no newer
                // version was found.
                return;
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Error occured trying to check for update via " + checker.getUrl(), e);
        }
        // Reached when the parse gave null or the check threw. This removal runs on the calling
        // thread, unlike the additions posted in showUpdateLink.
        container.getChildren().remove(updateLink);
    }

    private void showUpdateLink(String linkText, UpdateLinkHandler onAction) {
        // Node changes are posted with Platform.runLater so that they run on the JavaFX
        // application thread.
        Platform.runLater(() -> {
            updateLink.setGraphic(iconView);
            updateLink.setText(linkText);
            updateLink.setOnAction(onAction);

            // Removing before adding keeps the link in the container only once and moves it to the
            // end of the children.
            container.getChildren().remove(updateLink);
            container.getChildren().add(updateLink);
        });
    }

    private String buildMessage(UpdateInfo info) {
        return "New version avaiable. Click to get " + info.getName();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Handles the event when the user clicks 'click to update' link
     */
    private static class UpdateLinkHandler implements EventHandler<ActionEvent> {

        private String url;

        @Override
        public void handle(ActionEvent event) {
            // Opens whatever url was set by the latest check that found a newer version.
            FxSupport.openUrl(url);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
