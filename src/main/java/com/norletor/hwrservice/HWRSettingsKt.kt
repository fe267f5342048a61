package com.norletor.hwrservice
