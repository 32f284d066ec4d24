// The favourite link of the school pages: the native side calls setFavorite('true'|'false').
var favorite = false;
function setFavorite(fav) {
    favorite = fav == 'true';
    document.getElementById('fav').textContent = favorite ? '已收藏（点击取消）' : '收藏';
}
function toggleFavorite() {
    if (favorite) zaldalix.deleteFavorite(); else zaldalix.addFavorite();
}
