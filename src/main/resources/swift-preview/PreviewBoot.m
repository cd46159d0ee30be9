// Loaded into the preview host app with DYLD_INSERT_LIBRARIES. When the host launched it for a
// preview (a *_PREVIEW_PORT variable is set), it starts the Swift shim once the app has launched.
#import <UIKit/UIKit.h>

extern void preview_shim_start(void);

__attribute__((constructor))
static void preview_boot(void) {
    BOOL requested = NO;
    for (NSString *key in NSProcessInfo.processInfo.environment) {
        if ([key hasSuffix:@"_PREVIEW_PORT"]) {
            requested = YES;
            break;
        }
    }
    if (!requested) return;
    [NSNotificationCenter.defaultCenter addObserverForName:UIApplicationDidFinishLaunchingNotification
                                                    object:nil
                                                     queue:NSOperationQueue.mainQueue
                                                usingBlock:^(NSNotification *note) {
        preview_shim_start();
    }];
}
