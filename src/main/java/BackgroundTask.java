/**
 * Takes the next resource name when created, and loads that resource when run.
 */
final class BackgroundTask
  implements Runnable {
    String resourceName;
    
    BackgroundTask() {
        this.resourceName = Graphics2.takeNextResource();
    }
    
    public void run() {
        Graphics2.loadResource(this.resourceName);
    }
}
