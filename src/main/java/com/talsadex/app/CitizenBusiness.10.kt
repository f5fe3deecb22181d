package com.talsadex.app
