package com.cytelor.marmalade.s3eWebView;

import android.webkit.WebViewClient;

/**
 * The client of the container's WebView, with the platform's default handling.
 */
class s3eWebViewClient extends WebViewClient
{
}
