package com.orange.webcom.sdk.internal.json
