/*
 * Runs an update check and turns its answer into UI changes and downloads. checkForUpdates fetches
 * UpdateInfo for this build's version. A newer release shows a clickable link that opens the
 * release url. A newer lfd version either starts a background UpdateDownloader or posts a status
 * message, depending on the auto-download setting. If the check fails or returns null, the link is
 * removed from the container. Changes to the JavaFX nodes go through Platform.runLater, because
 * the check itself blocks on HTTP.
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

import app.statusbar.StatusMessenger;
import draravik.DraraVik;
import draravik.config.WFAppConfig;
import draravik.ui.misc.WFUIUtils;

public class UpdateNotifier {
    private static final Logger LOGGER = Logger.getLogger(UpdateNotifier.class.getName()); 
    
    private final Pane container;
    private final Hyperlink link;
    private final UpdateChecker updateChecker = new UpdateChecker();
    private final UpdateLinkHandler linkHandler = new UpdateLinkHandler();
    
    /**
     * Loaded once for all instances, with the true flag asking JavaFX to load the image in the
     * background.
     */
    private static final Image infoIcon = new Image("/app_icons/Information-16x16.png", true);
    private ImageView iconView;
    
    private String url;

    private StatusMessenger notifier;
    
    public UpdateNotifier(StatusMessenger notifier, Pane container, Hyperlink link, String url) {
        this.notifier = notifier;
        this.container = container;
        this.link = link;
        this.url = url;
        iconView = new ImageView(infoIcon);
    }
    
    public void checkForUpdates(){
        // The checker's base url is refreshed on every call, so a setUrl on this object takes
        // effect at the next check.
        updateChecker.setUrl(getUrl());
        try{
            WFAppConfig appConfig = DraraVik.getAppConfig();
            // version number of this build
            int currentVersion = 60;
            int currentAppLfdVersion = appConfig.getAppLfdVersion();
            UpdateInfo info = updateChecker.fetchUpdateInfo(currentVersion);
            if(info != null){
                // With build 60 and a server version of 61, the link is shown; a server version of
                // 60 or lower leaves the link as it is.
                if(currentVersion < info.getVersion()){
                    linkHandler.setUrl(info.getUrl());
                    showUpdateLink(buildMessage(info), linkHandler);
                }
                // This is checked independently of the app version, so an lfd update can be
                // applied without a new release.
                if(info.getLfdVersion() > currentAppLfdVersion) {
                    LOGGER.fine("uiflfd: " + info.getLfdVersion() + " currlfdv: " + currentAppLfdVersion);
                    if(appConfig.isAutoDownloadMinorUpdates()){
                        UpdateDownloader dl = new UpdateDownloader(notifier);
                        // The server's app version is also passed, and is used only as the v query
                        // parameter of the lfd download.
                        dl.startDownload(info.getVersion(), info.getLfdVersion(), info.getLfdUrl(), 
                                DraraVik.lfdFilePath);
                    }else{
                        notifier.showTimed("Could not perform minor update as it has been disabled in Settings.", 500000);
                    }
                }
                // Every non-null reply ends here and leaves the link in place, whether or not it
                // was shown. Only a null reply or a caught exception reaches the removal below.
                return;
            }
        }catch(IOException | InterruptedException ex){
            // Only these two exception types are caught; others, such as the NullPointerException
            // for an unset url, propagate and skip the removal.
            LOGGER.log(Level.SEVERE, null, ex);
        }
        
        Platform.runLater(() -> container.getChildren().remove(link));
    }
    
    private void showUpdateLink(String msg, UpdateLinkHandler handler){
        Platform.runLater(() -> {
            link.setGraphic(iconView);
            link.setText(msg);
            link.setOnAction(handler);
            // Removing the link before adding it keeps it from appearing twice when the check runs
            // again.
            container.getChildren().remove(link);
            container.getChildren().add(link);
        });
    }
    
    private String buildMessage(UpdateInfo info){
        return "New version avaiable. Click to get " + info.getName();
    }    

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * One handler is shared per notifier, and its url is set from each newer reply before the link
     * is shown. A click therefore opens the url of the most recently reported release.
     */
    private static class UpdateLinkHandler implements EventHandler<ActionEvent>{
        private String url;
        
        @Override
        public void handle(ActionEvent t) {
            WFUIUtils.openUrl(url);
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }    
}
