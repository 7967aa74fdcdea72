/*
 * Routes URLs through a tree of regex nodes. A node accepts a URL only when its pattern matches
 * the whole string. It then gives each child the chance to handle it first and falls back to its
 * own handler. The handler's result is launched through IntentNavigator with an optional caller
 * extra, and onComplete runs afterwards.
 */
package com.elmerel.common.modules;

import android.content.Context;

import java.util.List;

public class RoutingNode {
    protected List<RoutingNode> children;
    protected String urlPattern;
    private UrlHandler handler;

    public RoutingNode(List<RoutingNode> children, String urlPattern, UrlHandler handler) {
        this.urlPattern = urlPattern;
        this.children = children;
        this.handler = handler;
    }

    public boolean route(final Context context, final String url, final String caller, final Runnable onComplete) {
        // String.matches needs the pattern to cover the entire URL, not just part of it.
        if(!url.matches(urlPattern)) {
            return false;
        }

        // Children are tried in list order and the first one that accepts wins, so more specific
        // patterns belong earlier.
        if(children != null) {
            for(RoutingNode node: children){
                if(node.route(context, url, caller, onComplete)) {
                    return true;
                }
            }
        }

        // Reached whenever no child accepted the URL, so a node whose URL can get here needs a
        // non-null handler.
        this.handler.handle(context, url, new UrlHandler.HandlerCallback() {
            @Override
            public void onResult(IntentNavigator.NavigationResult r) {
                // A null result launches nothing, but onComplete still runs.
                if(r != null) {
                    if (caller != null) {
                        r.intent.putExtra("caller", caller);
                    }
                    IntentNavigator.launchResult(context, r);
                }

                if(onComplete != null) {
                    onComplete.run();
                }
            }
        });

        return true;
    }

    public abstract static class UrlHandler {
        interface HandlerCallback {
            void onResult(IntentNavigator.NavigationResult result);
        }

        public abstract void handle(Context context, String match, HandlerCallback callback);
    }
}
