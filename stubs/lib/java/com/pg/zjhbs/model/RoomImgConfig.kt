// Stand-in for the 炸金花 module's room image models (com.pg.zjhbs.model).
package com.pg.zjhbs.model

class RoomImg(val tuisai: String?, val baoming: String?)

class RoomImgConfig(val header: String?, val roomImgs: ArrayList<RoomImg>)
